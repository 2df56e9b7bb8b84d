/*
 * Request body pairing an account email with the id of a group.
 */
package com.LANROBEX.PlayStore.ModernForms.LambdaFunctions;

public class DeleteGroupRequest {
    String email;
    String groupId;

    public DeleteGroupRequest(String email, String groupId) {
        this.email = email;
        this.groupId = groupId;
    }
}
