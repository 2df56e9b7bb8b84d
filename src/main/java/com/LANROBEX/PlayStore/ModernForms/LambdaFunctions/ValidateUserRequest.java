package com.LANROBEX.PlayStore.ModernForms.LambdaFunctions;

/**
 * provider is "GOOGLE" or "COGNITO"; federatedIdentity is the Cognito identity id.
 */
public class ValidateUserRequest {
    String email;
    String provider;
    String federatedIdentity;
    String name;

    public ValidateUserRequest(String email, String provider, String federatedIdentity, String name) {
        this.email = email;
        this.provider = provider;
        this.federatedIdentity = federatedIdentity;
        this.name = name;
    }
}
