/*
 * Request body that holds one email address, used as the key when groups are asked for.
 */
package com.LANROBEX.PlayStore.ModernForms.LambdaFunctions;

public class GetGroupsRequest {
    String email;

    public GetGroupsRequest(String email) {
        this.email = email;
    }

    public GetGroupsRequest() {

    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
