/*
 * Checks a cold start: the application object is MyApplication, and the launcher's login screen
 * shows its login button and email field.
 */
package com.LANROBEX.PlayStore.ModernForms;

import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.LANROBEX.PlayStore.ModernForms.activity.LoginActivity;

import org.junit.Test;

/** README's start command: MyApplication, then the launcher activity with the login screen. */
public class AppStartTest extends AppTest {
    @Test
    public void startsMyApplicationThenTheLoginScreen() {
        // Robolectric creates the application before the test runs, so no activity is needed for
        // this check.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        LoginActivity login = startApp();
        assertTrue(login.findViewById(R.id.login_login_button).isShown());
        assertTrue(login.findViewById(R.id.login_email).isShown());
    }
}
