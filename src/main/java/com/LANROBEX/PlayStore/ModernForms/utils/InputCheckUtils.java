package com.LANROBEX.PlayStore.ModernForms.utils;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Input checks of the sign-up and password screens.
 */
public class InputCheckUtils {

    /**
     * At least 8 characters with an upper-case letter, a lower-case letter and a digit, and no
     * spaces.
     */
    public static boolean checkPassword(String password) {
        return password != null && password.matches("(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9])\\S{8,}");
    }

    public static boolean isEmailValid(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
