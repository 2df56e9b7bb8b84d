/*
 * Signs a user in, makes the cloud stop accepting the session's tokens, then moves time forward so
 * the app's periodic check can run. The test expects the account-expired dialog and a provider
 * marked invalid. After the user confirms, it expects the login screen and the mobile client
 * signed out.
 */
package com.LANROBEX.PlayStore.ModernForms.activity;

import static org.junit.Assert.assertFalse;


import com.LANROBEX.PlayStore.ModernForms.AccountScreens;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.manager.WacUserManager;
import com.amazonaws.mobile.client.AWSMobileClient;

import org.junit.Test;

import java.time.Duration;

import standin.Cloud;

/** The session's tokens stop being accepted; the periodic check brings the expiry dialog and sign-out. */
public class SessionExpiryTest extends AccountScreens {

    @Test
    public void invalidTokensBringAccountExpiredAndSignOut() {
        MainActivity main = signedIn();
        Cloud.get().invalidateTokens();
        // Moving 33 minutes forward gives the periodic check time to run after the tokens were
        // refused.
        later(Duration.ofMinutes(33));
        dialogSays(main.getString(R.string.account_expired));
        assertFalse(WacUserManager.getInstance().isProviderValid());
        press(YES);
        next(main, LoginActivity.class);
        assertFalse(AWSMobileClient.getInstance().isSignedIn());
    }
}
