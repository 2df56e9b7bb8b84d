/*
 * Drives forgot-password from the login screen against the Cloud. askForCode opens
 * ForgotPasswordActivity and submits the email, waiting until ResetPasswordFragment replaces the
 * form; resetWith then types a code and a new password and taps submit. One test resets with the
 * code the Cloud recorded and checks that only the new password logs in; the other checks that a
 * weak password or a wrong code leaves the stored password unchanged.
 */
package com.LANROBEX.PlayStore.ModernForms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.LANROBEX.PlayStore.ModernForms.activity.LoginActivity;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.Cloud;

/** Forgot password from the login screen; the code from the email and a new password reset it. */
public class ForgotPasswordTest extends AccountScreens {

    @Test
    public void theCodeAndANewPasswordResetIt() {
        Cloud.get().addUser(EMAIL, PASSWORD, "Ann");
        LoginActivity login = startApp();
        ForgotPasswordActivity forgot = askForCode(login);
        // lastForgotCode reads the code the Cloud recorded for this email when askForCode
        // submitted it, so the reset uses the real code.
        resetWith(forgot, Cloud.get().lastForgotCode(EMAIL), "Renewed12");
        waitUntil("the reset", () -> "Update password successfully".equals(ShadowToast.getTextOfLatestToast()));
        // A successful reset finishes the activity, leaving the same login screen that the steps
        // below use.
        assertTrue(forgot.isFinishing());

        // The old password must now fail: the error dialog shows and no activity is started.
        logIn(login, EMAIL, PASSWORD);
        dialogSays("Incorrect password.");
        assertNull(shadowOf(login).peekNextStartedActivity());
        // Closes the error dialog before trying the new password.
        press(YES);
        logIn(login, EMAIL, "Renewed12");
        waitUntil("MainActivity to start", () -> shadowOf(login).peekNextStartedActivity() != null);
        next(login, MainActivity.class);
    }

    /** A weak new password is refused on the form, a wrong code by the pool; the password stays. */
    @Test
    public void aWeakPasswordOrAWrongCodeChangesNothing() {
        Cloud.get().addUser(EMAIL, PASSWORD, "Ann");
        ForgotPasswordActivity forgot = askForCode(startApp());
        String code = Cloud.get().lastForgotCode(EMAIL);

        // All lowercase, unlike the accepted Renewed12, so the form's password_format dialog comes
        // up.
        resetWith(forgot, code, "renewed12");
        dialogSays(forgot.getString(R.string.password_format));
        press(YES);
        // A code sure to differ from the real one: 000000, or 111111 when the real code happens to
        // be 000000.
        resetWith(forgot, code.equals("000000") ? "111111" : "000000", "Renewed12");
        waitUntil("the error", () -> "The verification code entered is incorrect.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(PASSWORD, Cloud.get().user(EMAIL).password);
    }

    /** Forgot password on the login screen, then the email: the reset form comes up. */
    private ForgotPasswordActivity askForCode(LoginActivity login) {
        click(login.findViewById(R.id.login_forgot_password_button));
        ForgotPasswordActivity forgot = next(login, ForgotPasswordActivity.class);
        type(forgot, R.id.forgot_email_textfield, EMAIL);
        click(forgot.findViewById(R.id.forgot_submit));
        waitUntil("the reset form", () -> forgot.getSupportFragmentManager()
                .findFragmentById(R.id.forgot_fragment_view) instanceof ResetPasswordFragment);
        return forgot;
    }

    private static void resetWith(ForgotPasswordActivity forgot, String code, String password) {
        type(forgot, R.id.update_code_textview, code);
        type(forgot, R.id.update_password_textview, password);
        click(forgot.findViewById(R.id.update_submit_button));
    }
}
