/*
 * Request body that names the sender of shared devices, so the devices shared by that sender can
 * be looked up.
 */
package com.LANROBEX.PlayStore.ModernForms.LambdaFunctions;

public class GetSharedDevicesRequest {
    String sender;

    public GetSharedDevicesRequest() {

    }

    public GetSharedDevicesRequest(String sender) {
        this.sender = sender;
    }

    /**
     * The email accessors read and write the sender field, because the class has no separate email
     * field.
     */
    public String getEmail() {
        return sender;
    }

    public void setEmail(String sender) {
        this.sender = sender;
    }
}
