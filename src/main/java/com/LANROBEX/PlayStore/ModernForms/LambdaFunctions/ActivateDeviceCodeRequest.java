package com.LANROBEX.PlayStore.ModernForms.LambdaFunctions;

/**
 * Invite code that activates a shared device for the signed-in user.
 */
public class ActivateDeviceCodeRequest {
    String code;
    String email;
    String fedId;

    public ActivateDeviceCodeRequest(String code, String email, String fedId) {
        this.code = code;
        this.email = email;
        this.fedId = fedId;
    }
}
