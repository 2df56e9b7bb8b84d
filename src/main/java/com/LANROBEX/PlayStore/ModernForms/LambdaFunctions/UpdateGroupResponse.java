package com.LANROBEX.PlayStore.ModernForms.LambdaFunctions;

/**
 * Same keys as UpdateDeviceResponse: where the group's picture was stored.
 */
public class UpdateGroupResponse extends UpdateDeviceResponse {
}
