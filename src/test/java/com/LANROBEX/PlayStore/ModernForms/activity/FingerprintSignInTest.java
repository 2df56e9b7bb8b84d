/*
 * Checks fingerprint sign-in on the login screen. A sign-in with the switch on keeps the
 * credentials. After that, a fresh login screen shows the fingerprint icon, and a successful
 * biometric prompt signs in with the kept email. Without an enrolled fingerprint a toast asks to
 * add one, and a prompt that ends in an error shows a dialog and starts nothing. The helpers tick
 * the terms box and set the fingerprint and keyguard state before each tap.
 */
package com.LANROBEX.PlayStore.ModernForms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.CheckBox;

import com.LANROBEX.PlayStore.ModernForms.AccountScreens;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.manager.WacUserManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import standin.Cloud;

/** Sign in with the fingerprint, using the credentials kept from a sign-in with the switch on. */
public class FingerprintSignInTest extends AccountScreens {

    @Test
    public void fingerprintSignsInWithTheStoredCredentials() {
        Cloud.get().addUser(EMAIL, PASSWORD, "Ann");
        LoginActivity first = startApp();
        // With no credentials stored yet, the fingerprint icon is hidden.
        assertEquals(View.GONE, first.findViewById(R.id.iv_login_print).getVisibility());
        // Turns the switch on before logging in, so this sign-in keeps the email and password for
        // the second launch.
        click(first.findViewById(R.id.iv_switch));
        logIn(first, EMAIL, PASSWORD);
        waitUntil("MainActivity to start", () -> shadowOf(first).peekNextStartedActivity() != null);

        // Set only after the first sign-in, so the second launch finds enrolled fingerprint
        // hardware and a secure keyguard.
        phoneWithFingerprint(true, true);
        LoginActivity login = startApp();
        View print = login.findViewById(R.id.iv_login_print);
        assertEquals(View.VISIBLE, print.getVisibility());
        tickTerms(login);
        click(print);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitUntil("MainActivity to start", () -> shadowOf(login).peekNextStartedActivity() != null);
        next(login, MainActivity.class);
        assertEquals(EMAIL, WacUserManager.getInstance().getEmail());
    }

    @Test
    public void noFingerprintOrAFailedPromptStaysOnLogin() {
        Cloud.get().addUser(EMAIL, PASSWORD, "Ann");
        // Writes the three preference values directly instead of signing in once, so this test
        // starts with stored credentials.
        RuntimeEnvironment.getApplication().getSharedPreferences("WACPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("isFingerPrintOn", true).putString("fingerEmail", EMAIL).putString("fingerPassword", PASSWORD).commit();
        LoginActivity login = startApp();
        tickTerms(login);

        // Hardware present but nothing enrolled: the tap must end at the toast.
        phoneWithFingerprint(false, true);
        click(login.findViewById(R.id.iv_login_print));
        assertEquals("Please add a fingerPrint in your phone first", ShadowToast.getTextOfLatestToast());

        phoneWithFingerprint(true, true);
        click(login.findViewById(R.id.iv_login_print));
        // The prompt ends in an error instead of success; the app must answer with a dialog and
        // start no activity.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts");
        dialogSays("There was an issue login with Fingerprint");
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    /**
     * Clicks only when unchecked, because performClick toggles the box and the box's state on a
     * new launch is not fixed by the test.
     */
    private static void tickTerms(LoginActivity login) {
        CheckBox terms = login.findViewById(R.id.checkbox_terms);
        if (!terms.isChecked()) {
            terms.performClick();
        }
    }

    @SuppressWarnings("deprecation")
    private static void phoneWithFingerprint(boolean enrolled, boolean secure) {
        Context app = RuntimeEnvironment.getApplication();
        FingerprintManager fingerprints = (FingerprintManager) app.getSystemService(Context.FINGERPRINT_SERVICE);
        ShadowFingerprintManager reader = Shadow.extract(fingerprints);
        reader.setIsHardwareDetected(true);
        reader.setHasEnrolledFingerprints(enrolled);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(secure);
    }
}
