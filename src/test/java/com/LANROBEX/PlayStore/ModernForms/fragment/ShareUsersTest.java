/*
 * Drives the users pages of the main activity as the signed-in owner of several fans, with a
 * second registered user whose email is BOB. Sharing, changing and removing go through the invite
 * and profile screens. Results are read from the cloud: sharesFrom gives the owner's shares, and
 * devicesOf gives the recipient's fans once a share code has been activated with
 * windermierActivateSharedDevice. Page changes are awaited with waitUntil on the class of the
 * current page, and refusals are read from the latest dialog's message.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Instrumentation;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.LANROBEX.PlayStore.ModernForms.AppTest;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import standin.Cloud;
import standin.FanServer;
import standin.Functions;

/** Ann shares her fans with Bob from the Users page, then changes and revokes what he has. */
public class ShareUsersTest extends AppTest {

    /**
     * The recipient email, kept in lower case; one test types it with capitals to check the match.
     */
    private static final String BOB = "bob@example.com";

    @Test
    public void sharesAFanWithAnotherUser() throws Exception {
        FanServer bedroom = ownedFan("AA:BB:CC:00:00:01", EMAIL, "Bedroom");
        ownedFan("AA:BB:CC:00:00:02", EMAIL, "Kitchen");
        Cloud.get().addUser(BOB, "Secret456", "Bob");
        MainActivity main = mainWithFans();
        openUsers(main);

        // The email is typed with capitals and the confirmation in lower case; the share must
        // still be accepted and recorded under the lower-case address.
        click(main.findViewById(R.id.users_add_user_button));
        ((EditText) main.findViewById(R.id.invite_fullname_textedit)).setText("Bob");
        ((EditText) main.findViewById(R.id.invite_email_textedit)).setText("Bob@Example.com");
        ((EditText) main.findViewById(R.id.invite_confirm_textedit)).setText("bob@example.com");
        click(item(main.findViewById(R.id.invite_devices_recyclerview), "Bedroom"));
        click(main.findViewById(R.id.invite_send_button));

        waitUntil("the confirmation", () -> page(main) instanceof InviteConfirmationFragment);
        List<Cloud.Share> shares = Cloud.get().sharesFrom(EMAIL);
        assertEquals(1, shares.size());
        assertEquals(BOB, shares.get(0).recipient);
        assertEquals(bedroom.getClientId(), shares.get(0).clientId);
        // Activating the code as the recipient makes the shared fan his, so only Bedroom must
        // appear in his device list.
        Functions.invoke("windermierActivateSharedDevice",
                new JSONObject().put("code", shares.get(0).code).put("email", BOB).toString());
        assertEquals(names(BOB), new TreeSet<>(Arrays.asList("Bedroom")));

        // Done leaves the confirmation page, and the user list must then show the recipient's
        // email.
        click(main.findViewById(R.id.invite_confirm_done_button));
        waitUntil("Bob in the users list", () -> page(main) instanceof UsersFragment
                && item(main.findViewById(R.id.users_user_recyclerview), R.id.userEmail_textview, BOB) != null);
    }

    @Test
    public void changesThenRemovesWhatAUserHas() throws Exception {
        ownedFan("AA:BB:CC:00:00:01", EMAIL, "Bedroom");
        FanServer kitchen = ownedFan("AA:BB:CC:00:00:02", EMAIL, "Kitchen");
        FanServer porch = ownedFan("AA:BB:CC:00:00:03", EMAIL, "Porch");
        Cloud.get().addUser(BOB, "Secret456", "Bob");
        // The share of Kitchen and Porch is made through the cloud functions before sign-in; its
        // reply carries the code that is then activated.
        String code = new JSONObject(Functions.invoke("windermierShareDevice", new JSONObject().put("senderEmail", EMAIL)
                .put("recipientEmail", BOB).put("recipientName", "Bob")
                .put("devices", new JSONArray().put(kitchen.getClientId()).put(porch.getClientId())).toString())).getString("code");
        Functions.invoke("windermierActivateSharedDevice", new JSONObject().put("code", code).put("email", BOB).toString());
        MainActivity main = mainWithFans();
        openUsers(main);

        openUser(main);
        assertEquals("Bob", ((TextView) main.findViewById(R.id.profile_fullname_field)).getText().toString());
        // On the profile list a tap toggles a fan: Kitchen goes out and Bedroom comes in, leaving
        // Bedroom and Porch.
        click(item(main.findViewById(R.id.profile_device_recyclerview), "Kitchen"));
        click(item(main.findViewById(R.id.profile_device_recyclerview), "Bedroom"));
        click(main.findViewById(R.id.profile_save_button));
        waitUntil("back on the users list", () -> page(main) instanceof UsersFragment);
        assertEquals(new TreeSet<>(Arrays.asList("Bedroom", "Porch")), names(BOB));
        // All of the owner's share records must carry one and the same code after the edit.
        assertEquals(1, new TreeSet<>(codes()).size());

        openUser(main);
        // Removing the user, confirmed in the dialog, must empty the owner's shares and leave the
        // recipient with no fans.
        click(main.findViewById(R.id.profile_removeuser_button));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        waitUntil("the user gone", () -> page(main) instanceof UsersFragment
                && items(main.findViewById(R.id.users_user_recyclerview)).isEmpty());
        assertTrue(Cloud.get().sharesFrom(EMAIL).isEmpty());
        assertTrue(Cloud.get().devicesOf(BOB).isEmpty());
    }

    /** The app goes to the background and comes back on the invite page; the invite's reply still lands. */
    @Test
    public void sendsAnInviteAfterTheAppComesBackFromTheBackground() {
        ownedFan("AA:BB:CC:00:00:01", EMAIL, "Bedroom");
        Cloud.get().addUser(BOB, "Secret456", "Bob");
        MainActivity main = mainWithFans();
        openUsers(main);
        click(main.findViewById(R.id.users_add_user_button));

        // The activity is run through pause, stop, save state, restart, start and resume, in that
        // order, while the invite page is open; the form is filled only afterwards.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        instrumentation.callActivityOnSaveInstanceState(main, new Bundle());
        instrumentation.callActivityOnRestart(main);
        instrumentation.callActivityOnStart(main);
        instrumentation.callActivityOnResume(main);

        ((EditText) main.findViewById(R.id.invite_fullname_textedit)).setText("Bob");
        ((EditText) main.findViewById(R.id.invite_email_textedit)).setText(BOB);
        ((EditText) main.findViewById(R.id.invite_confirm_textedit)).setText(BOB);
        click(item(main.findViewById(R.id.invite_devices_recyclerview), "Bedroom"));
        click(main.findViewById(R.id.invite_send_button));
        waitUntil("the confirmation", () -> page(main) instanceof InviteConfirmationFragment);
        assertEquals(1, Cloud.get().sharesFrom(EMAIL).size());
    }

    /** The invite is sent only with a name, two matching emails and at least one fan. */
    @Test
    public void incompleteInviteIsNotSent() {
        ownedFan("AA:BB:CC:00:00:01", EMAIL, "Bedroom");
        ownedFan("AA:BB:CC:00:00:02", EMAIL, "Kitchen");
        MainActivity main = mainWithFans();
        openUsers(main);
        click(main.findViewById(R.id.users_add_user_button));

        // Each send attempt is judged by the latest dialog's message, and the refusals come in
        // this order: empty fields, mismatched emails, no fan selected.
        click(main.findViewById(R.id.invite_send_button));
        assertEquals("One or more fields are empty.\nPlease Fillout all fields.", message());
        ((EditText) main.findViewById(R.id.invite_fullname_textedit)).setText("Bob");
        ((EditText) main.findViewById(R.id.invite_email_textedit)).setText(BOB);
        ((EditText) main.findViewById(R.id.invite_confirm_textedit)).setText("rob@example.com");
        click(main.findViewById(R.id.invite_send_button));
        assertEquals("The entered emails do not match.\nPlease check them and try again.", message());
        ((EditText) main.findViewById(R.id.invite_confirm_textedit)).setText(BOB);
        // Two taps on the same row select and then deselect Bedroom, leaving no fan chosen.
        click(item(main.findViewById(R.id.invite_devices_recyclerview), "Bedroom"));
        click(item(main.findViewById(R.id.invite_devices_recyclerview), "Bedroom"));
        click(main.findViewById(R.id.invite_send_button));
        assertEquals("There are no devices selected to be shared.\nPlease add one or more to continue.", message());
        // After all three refusals the app is still on the invite page and no share exists.
        assertTrue(page(main) instanceof AddUserFragment);
        assertTrue(Cloud.get().sharesFrom(EMAIL).isEmpty());
    }

    // ------------------------------------------------------------------ helpers

    private MainActivity mainWithFans() {
        MainActivity main = signedIn();
        // The expected names come from the cloud's devices for the owner, so the wait fits however
        // many fans the test made.
        List<String> owned = new ArrayList<>();
        for (Cloud.Device d : Cloud.get().devicesOf(EMAIL)) {
            owned.add(d.name);
        }
        waitUntil("the fans in the strip", () -> stripNames(main).containsAll(owned));
        return main;
    }

    /** The menu button opens the menu; its Users entry opens the users list. */
    private static void openUsers(MainActivity main) {
        openMenuEntry(main, R.id.button6);
        waitUntil("the users list", () -> page(main) instanceof UsersFragment);
    }

    private static void openUser(MainActivity main) {
        // The row is awaited before the click, as the list may fill after the page appears.
        waitUntil("Bob in the users list", () -> item(main.findViewById(R.id.users_user_recyclerview), R.id.userEmail_textview, BOB) != null);
        click(item(main.findViewById(R.id.users_user_recyclerview), R.id.userEmail_textview, BOB));
        waitUntil("the user's page", () -> page(main) instanceof EditUserFragment);
    }

    private static TreeSet<String> names(String email) {
        TreeSet<String> names = new TreeSet<>();
        for (Cloud.Device d : Cloud.get().devicesOf(email)) {
            names.add(d.name);
        }
        return names;
    }

    /**
     * Codes of all the owner's shares, duplicates kept, so a caller can count the distinct ones.
     */
    private static List<String> codes() {
        List<String> codes = new ArrayList<>();
        for (Cloud.Share s : Cloud.get().sharesFrom(EMAIL)) {
            codes.add(s.code);
        }
        return codes;
    }

    private static String message() {
        // Reads the message text of the dialog Robolectric saw last.
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Looks a row up by its device_item_textview text and fails the test at once with the missing
     * name, rather than passing null on.
     */
    private static View item(RecyclerView list, String name) {
        View v = item(list, R.id.device_item_textview, name);
        if (v == null) {
            throw new AssertionError("no item " + name);
        }
        return v;
    }

    private static List<String> stripNames(MainActivity main) {
        // Name texts of the strip tiles in the order items returns them.
        List<String> names = new ArrayList<>();
        for (View v : items(main.findViewById(R.id.main_device_recyclerview))) {
            names.add(((TextView) v.findViewById(R.id.device_item_textview)).getText().toString());
        }
        return names;
    }
}
