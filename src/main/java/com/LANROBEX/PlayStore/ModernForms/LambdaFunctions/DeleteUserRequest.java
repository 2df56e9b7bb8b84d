package com.LANROBEX.PlayStore.ModernForms.LambdaFunctions;

/**
 * Same body as GetGroupsRequest: the account's email alone.
 */
public class DeleteUserRequest extends GetGroupsRequest {

    public DeleteUserRequest(String email) {
        super(email);
    }
}
