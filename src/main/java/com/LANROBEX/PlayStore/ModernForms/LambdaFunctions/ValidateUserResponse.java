package com.LANROBEX.PlayStore.ModernForms.LambdaFunctions;

/**
 * message is "success" for a known user; user, when present, says which sign-in provider the
 * account was made with.
 */
public class ValidateUserResponse {
    String message;
    UserObject user;

    public String getMessage() {
        return message;
    }

    public UserObject getUser() {
        return user;
    }

    public static class UserObject {
        String provider;

        public String getProvider() {
            return provider;
        }

        @Override
        public String toString() {
            return "UserObject{provider=" + provider + "}";
        }
    }
}
