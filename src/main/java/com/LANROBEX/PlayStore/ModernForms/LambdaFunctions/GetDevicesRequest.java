package com.LANROBEX.PlayStore.ModernForms.LambdaFunctions;

/**
 * Same body as GetGroupsRequest: devices are looked up by email.
 */
public class GetDevicesRequest extends GetGroupsRequest {

    public GetDevicesRequest(String email) {
        super(email);
    }
}
