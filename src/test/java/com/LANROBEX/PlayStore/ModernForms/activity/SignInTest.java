/*
 * Covers two sign-in paths through the login screen. A user added to the cloud beforehand signs in
 * and reaches the main screen with its power slider. A sign-in with the terms box unchecked, or
 * with a wrong password, leaves the login activity without starting another one.
 */
package com.LANROBEX.PlayStore.ModernForms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.LANROBEX.PlayStore.ModernForms.AppTest;
import com.LANROBEX.PlayStore.ModernForms.manager.WacUserManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.Cloud;

/** Sign in with email and password. */
public class SignInTest extends AppTest {
    @Test
    public void signsInAndOpensMainActivity() {
        MainActivity main = signedIn();
        assertEquals(EMAIL, WacUserManager.getInstance().getEmail());
        assertTrue(main.findViewById(com.LANROBEX.PlayStore.ModernForms.R.id.main_power_slider) != null);
    }

    @Test
    public void termsUncheckedOrWrongPasswordStaysOnLogin() {
        Cloud.get().addUser(EMAIL, PASSWORD, "Ann");
        LoginActivity login = startApp();
        login.loginAsUser(EMAIL, PASSWORD);
        // Calling loginAsUser directly brings the form's refusal for the unchecked terms box,
        // shown by the toast's prefix.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Need check the "));

        logIn(login, EMAIL, "Wrong1234");
        // Either signal counts as the refusal: the wrong-password toast, or a second fragment
        // appearing on the login activity.
        waitUntil("the error", () -> ShadowToast.getTextOfLatestToast().contains("Incorrect password")
                || login.getSupportFragmentManager().getFragments().size() > 1);
        // No activity was queued to start, so the app stayed on the login screen.
        assertNull(shadowOf(login).peekNextStartedActivity());
    }
}
