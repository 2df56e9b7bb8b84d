/*
 * Drives the sign-up tab of the login screen through the private signUp helper, which selects the
 * second tab, fills the four fields and presses the button. One test signs up a new user, reaches
 * the get-started page, then signs in with the new account to reach the main screen. The other
 * test feeds a table of bad entries, each expected to be refused with its dialog message. It then
 * tries a sign-up for an email the cloud already holds.
 */
package com.LANROBEX.PlayStore.ModernForms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.LANROBEX.PlayStore.ModernForms.AccountScreens;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.fragment.GetStartedFragment;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import standin.Cloud;

/** Sign up on the login screen's second tab; the form's email and password checks. */
public class SignUpTest extends AccountScreens {
    private static final String NEW_EMAIL = "eve@example.com";

    @Test
    public void signsUpThenSignsIn() {
        LoginActivity login = startApp();
        // The email has a leading space and capitals, yet the test expects the stored user under
        // the lowercase NEW_EMAIL.
        signUp(login, "Eve", " Eve@Example.com", "Eve@Example.com", "Welcome12");
        waitUntil("the get-started page", () -> login.getSupportFragmentManager()
                .findFragmentById(R.id.login_successful_layout) instanceof GetStartedFragment);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_successful_layout).getVisibility());
        assertEquals("Eve", Cloud.get().user(NEW_EMAIL).name);

        logIn(login, NEW_EMAIL, "Welcome12");
        waitUntil("MainActivity to start", () -> shadowOf(login).peekNextStartedActivity() != null);
        next(login, MainActivity.class);
    }

    /** Each bad entry is refused on the form with its message, and no user is made; a taken email by the pool. */
    @Test
    public void theFormRefusesBadEmailsAndWeakPasswords() {
        LoginActivity login = startApp();
        String format = login.getString(R.string.password_format);
        // Each row holds email, confirmation, password and the expected dialog text. A blank
        // password counts as an empty field. The last three rows break the password format by
        // length (five characters), by a missing capital and by a missing digit.
        String[][] refused = {
                {NEW_EMAIL, NEW_EMAIL, " ", "Please Fill out the all fields."},
                {NEW_EMAIL, "eva@example.com", "Welcome12", "The emails entered do not match."},
                {"eve@example", "eve@example", "Welcome12", "Please enter a valid email."},
                {NEW_EMAIL, NEW_EMAIL, "Wel12", format},
                {NEW_EMAIL, NEW_EMAIL, "welcome12", format},
                {NEW_EMAIL, NEW_EMAIL, "Welcomeee", format},
        };
        for (String[] entry : refused) {
            signUp(login, "Eve", entry[0], entry[1], entry[2]);
            dialogSays(entry[3]);
            // Confirming each dialog frees the same form for the next row's entry.
            press(YES);
        }
        // None of the refused rows created a user in the cloud.
        assertNull(Cloud.get().user(NEW_EMAIL));

        Cloud.get().addUser(NEW_EMAIL, "Other123", "Eve");
        // The name is empty here, yet the refusal comes from the pool with an error for the taken
        // email, not from the form.
        signUp(login, "", NEW_EMAIL, NEW_EMAIL, "Welcome12");
        assertTrue(dialogSays("Error: ").contains(login.getString(R.string.an_account_with_given_email_exists)));
        // The existing user's password is unchanged, so the refused sign-up did not overwrite it.
        assertEquals("Other123", Cloud.get().user(NEW_EMAIL).password);
    }

    /**
     * Selects the sign-up tab on every call, so the helper works whatever tab is showing after an
     * earlier attempt.
     */
    private static void signUp(LoginActivity login, String name, String email, String confirm, String password) {
        ((TabLayout) login.findViewById(R.id.login_tabs)).getTabAt(1).select();
        type(login, R.id.signup_username_textview, name);
        type(login, R.id.signup_email_textview, email);
        type(login, R.id.signup_confirmemail_textview, confirm);
        type(login, R.id.signup_password_textview, password);
        click(login.findViewById(R.id.signup_signup_button));
    }
}
