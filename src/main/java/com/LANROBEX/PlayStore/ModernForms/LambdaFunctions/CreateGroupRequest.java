/*
 * Request body naming a new group for the account with this email.
 */
package com.LANROBEX.PlayStore.ModernForms.LambdaFunctions;

public class CreateGroupRequest {
    String email;
    String groupName;

    public CreateGroupRequest(String email, String groupName) {
        this.email = email;
        this.groupName = groupName;
    }
}
