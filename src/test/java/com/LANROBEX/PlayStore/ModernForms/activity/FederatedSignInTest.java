/*
 * Covers sign-in through Google and Facebook. Each test presets the provider's account on the
 * machine, starts the app and taps the provider's button, then checks who the user manager reports
 * as signed in. Two refusals are checked as well. A Facebook account without an email gets a
 * dialog and nothing is started. An email registered one way is refused when signed in another
 * way, in both directions.
 */
package com.LANROBEX.PlayStore.ModernForms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.LANROBEX.PlayStore.ModernForms.AccountScreens;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.manager.WacUserManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import standin.Cloud;

/** Sign in with Google and with Facebook; the gates on the provider and the Facebook email. */
public class FederatedSignInTest extends AccountScreens {
    private static final String GMAIL = "bob@example.com";

    @Test
    public void googleSignsInAndOpensMainActivity() {
        GoogleSignIn.setMachineAccount(GMAIL, "Bob", null);
        LoginActivity login = startApp();
        signInWithGoogle(login);
        waitUntil("MainActivity to start", () -> shadowOf(login).peekNextStartedActivity() != null);
        next(login, MainActivity.class);
        assertEquals(GMAIL, WacUserManager.getInstance().getEmail());
        // The cloud record keeps GOOGLE as the provider, since the email did not exist before this
        // sign-in.
        assertEquals("GOOGLE", Cloud.get().user(GMAIL).provider);
    }

    @Test
    public void facebookSignsInAndOpensMainActivity() {
        LoginManager.setMachineAccount("carl@example.com", "Carl", null);
        LoginActivity login = startApp();
        click(login.findViewById(R.id.login_facebook_button));
        waitUntil("MainActivity to start", () -> shadowOf(login).peekNextStartedActivity() != null);
        next(login, MainActivity.class);
        assertEquals("carl@example.com", WacUserManager.getInstance().getEmail());
        assertEquals("Carl", WacUserManager.getInstance().getUsername());
    }

    @Test
    public void facebookAccountWithoutEmailGetsTheDialog() {
        // Passing null as the email makes the Facebook result carry no address, which must end at
        // the dialog.
        LoginManager.setMachineAccount(null, "Dora", null);
        LoginActivity login = startApp();
        click(login.findViewById(R.id.login_facebook_button));
        dialogSays(login.getString(R.string.msg_facebook_not_link_email));
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertFalse(WacUserManager.getInstance().isLoggedInWithFacebook());
    }

    /** validateUser's provider must be the one signed in with: an email made another way is refused both ways. */
    @Test
    public void anEmailSignedUpAnotherWayIsRefused() {
        // The account is made with a password first, so its provider is not Google.
        Cloud.get().addUser(GMAIL, PASSWORD, "Bob");
        GoogleSignIn.setMachineAccount(GMAIL, "Bob", null);
        LoginActivity login = startApp();
        signInWithGoogle(login);
        dialogSays("This email signed up using another method.");
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertFalse(WacUserManager.getInstance().isLoggedInWithGoogle());
        // Dismisses the refusal dialog, so the second half can reuse the same login screen.
        press(YES);

        // Setting the record's provider to GOOGLE turns the case around: now the password sign-in
        // is the other method and must be refused.
        Cloud.get().user(GMAIL).provider = "GOOGLE";   // made through Google, a password added since
        logIn(login, GMAIL, PASSWORD);
        dialogSays("This email signed up using another method.");
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    /** Taps the Google button; the sign-in activity it starts comes back with this machine's account. */
    private static void signInWithGoogle(LoginActivity login) {
        click(login.findViewById(R.id.google_sign_in_button));
        // startActivityForResult is recorded both as a result request and as a started activity.
        // Draining both queues keeps later peekNextStartedActivity checks from seeing the Google
        // sign-in intent.
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).getNextStartedActivity();
        // An empty RESULT_OK intent is returned; the account the app ends up with is the one
        // preset by setMachineAccount.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
    }
}
