/*
 * Holds the one message string sent back after a shared-device code is activated; it can be set
 * through the constructor or the setter.
 */
package com.LANROBEX.PlayStore.ModernForms.LambdaFunctions;

public class ActivateDeviceCodeResponse {
    String message;

    public ActivateDeviceCodeResponse(String message) {
        this.message = message;
    }

    public ActivateDeviceCodeResponse() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
