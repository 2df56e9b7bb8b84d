/*
 * Holds the one message string sent back after a revoke-devices call.
 */
package com.LANROBEX.PlayStore.ModernForms.LambdaFunctions;

public class RevokeDevicesResponse {
    String message;

    public RevokeDevicesResponse(String message) {
        this.message = message;
    }

    public RevokeDevicesResponse() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
