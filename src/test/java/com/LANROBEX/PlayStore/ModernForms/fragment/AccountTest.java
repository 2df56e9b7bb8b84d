/*
 * Tests signed-in account operations on the main screen. They change the password from the account
 * page and check that the form and the pool refuse bad updates. They also sign out from the menu
 * and delete an account, with and without a device. Results are checked in the UI (dialog text,
 * next activity) and in the cloud's user record, the Realm store and the mobile client's sign-in
 * state.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;

import com.LANROBEX.PlayStore.ModernForms.AccountScreens;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceShadow;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.LoginActivity;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;
import com.amazonaws.mobile.client.AWSMobileClient;

import org.junit.Test;

import io.realm.Realm;
import standin.Cloud;

/** Change the password, sign out and delete the account, from the menu and the account page. */
public class AccountTest extends AccountScreens {

    @Test
    public void changesThePasswordFromTheAccountPage() {
        MainActivity main = signedIn();
        openAccount(main);
        click(onPage(main, R.id.account_update_password));
        updatePassword(main, PASSWORD, "Changed12", "Changed12");
        dialogSays("Your password has been updated Successfully.");
        // The cloud's user record now holds the new password.
        assertEquals("Changed12", Cloud.get().user(EMAIL).password);
    }

    /** The update form refuses empty, unmatched and weak entries itself, and the pool a wrong current password. */
    @Test
    public void theUpdateFormAndThePoolRefuseBadEntries() {
        MainActivity main = signedIn();
        openAccount(main);
        click(onPage(main, R.id.account_update_password));
        // Each row holds the current, new and confirmed passwords and the expected dialog text.
        // The third row fails the format only by lacking a capital.
        String[][] refused = {
                {"", "Changed12", "Changed12", "One ore more fields are empty."},
                {PASSWORD, "Changed12", "Changed13", "does not match in both the new and confirm fields"},
                {PASSWORD, "changed12", "changed12", main.getString(R.string.password_format)},
                {"Wrong1234", "Changed12", "Changed12", "The original password entered is incorrect."},
        };
        for (String[] entry : refused) {
            updatePassword(main, entry[0], entry[1], entry[2]);
            dialogSays(entry[3]);
            press(YES);
        }
        // After all four refusals the cloud still holds the original password.
        assertEquals(PASSWORD, Cloud.get().user(EMAIL).password);
    }

    @Test
    public void signOutFromTheMenuClearsTheShadowsAndReturnsToLogin() {
        // An owned fan gives the app a device shadow to store, so sign-out's clearing of shadows
        // can be seen.
        ownedFan("AA:BB:CC:00:00:08", EMAIL, "Hall");
        MainActivity main = signedIn();
        waitUntil("the fan's shadow stored", () -> Realm.getDefaultInstance().where(DeviceShadow.class).findAll().size() > 0);

        openMenuEntry(main, R.id.button9);
        dialogSays("Are you sure you want to log out?");
        press(YES);
        next(main, LoginActivity.class);
        // Sign-out removed every DeviceShadow row from Realm.
        assertEquals(0, Realm.getDefaultInstance().where(DeviceShadow.class).findAll().size());
        assertFalse(AWSMobileClient.getInstance().isSignedIn());

        // Android then pauses, stops and destroys the finished MainActivity, which lets go of the service
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        instrumentation.callActivityOnDestroy(main);
        assertEquals(0, shadowOf(main.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void deletesTheAccountWithNoDevicesAndSignsOut() {
        MainActivity main = signedIn();
        openAccount(main);
        click(onPage(main, R.id.account_delete_button));
        dialogSays("Are you sure you want to delete your account?");
        press(YES);
        // Deletion completes asynchronously, so the test waits for the next activity to be queued
        // before checking.
        waitUntil("the login screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        next(main, LoginActivity.class);
        assertNull(Cloud.get().user(EMAIL));
        assertFalse(AWSMobileClient.getInstance().isSignedIn());
    }

    @Test
    public void deletingIsRefusedWhileADeviceExists() {
        ownedFan("AA:BB:CC:00:00:09", EMAIL, "Den");
        MainActivity main = signedIn();
        // Waiting for exactly one DeviceObject makes the delete check count the fan, and the
        // refusal then names 1 device.
        waitUntil("the fan loaded", () -> Realm.getDefaultInstance().where(DeviceObject.class).findAll().size() == 1);
        openAccount(main);
        click(onPage(main, R.id.account_delete_button));
        // Pressing yes only dismisses the refusal: the user stays in the cloud and no activity
        // starts.
        dialogSays("You have 1 devices");
        press(YES);
        assertNotNull(Cloud.get().user(EMAIL));
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    /**
     * Fills the current, new and confirm fields in that order, then presses update.
     */
    private static void updatePassword(MainActivity main, String current, String changed, String confirm) {
        type(main, R.id.password_current_textview, current);
        type(main, R.id.password_password_textview, changed);
        type(main, R.id.password_confirm_password, confirm);
        click(main.findViewById(R.id.password_update_button));
    }
}
