/*
 * Checks the invite-code screen against the Cloud records. bobSharesAFanWithAnn creates a second
 * user and shares his fan with the signed-in user through the same cloud function a phone would
 * call. openCodeScreen reaches the screen through the strip's + tile and its bottom sheet, and
 * message reads whatever alert is showing. Each test then types a code and watches the cloud's
 * records and the main strip.
 */
package com.LANROBEX.PlayStore.ModernForms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.LANROBEX.PlayStore.ModernForms.AppTest;
import com.LANROBEX.PlayStore.ModernForms.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.Cloud;
import standin.FanServer;
import standin.Functions;

/** A fan another user shared is activated with the invite code, from the main screen's "+". */
public class DeviceCodeTest extends AppTest {

    private static final String BOB = "bob@example.com";

    @Test
    public void activatesASharedFanWithItsInviteCode() throws Exception {
        FanServer porch = bobSharesAFanWithAnn();
        // The code comes from the cloud's record of Bob's first share, not from any text the app
        // shows.
        String code = Cloud.get().sharesFrom(BOB).get(0).code;
        MainActivity main = signedIn();
        DeviceCodeActivity screen = openCodeScreen(main);

        ((EditText) screen.findViewById(R.id.code_code_textview)).setText(code);
        click(screen.findViewById(R.id.code_confirm_button));
        waitUntil("the activation", () -> "The device(s) have been activated successfully!".equals(message()));
        // Activation must add Bob's fan to the signed-in user's devices in the cloud, not only in
        // the app.
        assertTrue(Cloud.get().devicesOf(EMAIL).contains(Cloud.get().device(porch.getClientId())));

        // OK on the success alert closes the screen and returns to the main strip.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(screen.isFinishing());
        waitUntil("the shared fan in the strip", () -> AddDeviceTest.stripNames(main).contains("Porch"));
    }

    /** An empty field sends nothing; a code the cloud doesn't know gets the code's error and activates nothing. */
    @Test
    public void emptyOrUnknownCodeActivatesNothing() throws Exception {
        bobSharesAFanWithAnn();
        MainActivity main = signedIn();
        DeviceCodeActivity screen = openCodeScreen(main);

        // With the field untouched the refusal is immediate, so the message is read without
        // waiting.
        click(screen.findViewById(R.id.code_confirm_button));
        assertEquals("The code field is empty.\nPlease enter the code and try again.", message());

        ((EditText) screen.findViewById(R.id.code_code_textview)).setText("nocode");
        click(screen.findViewById(R.id.code_confirm_button));
        waitUntil("the error", () -> ("There was an issue with the code that was entered.\n"
                + "Please check the code and try again.").equals(message()));
        // Neither attempt may change the cloud: the user has no devices and Bob's share stays
        // unactivated.
        assertTrue(Cloud.get().devicesOf(EMAIL).isEmpty());
        assertFalse(Cloud.get().sharesFrom(BOB).get(0).activated);
        assertFalse(screen.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    /** Bob owns the fan "Porch" and has shared it with Ann, as he would from his own phone */
    private FanServer bobSharesAFanWithAnn() throws Exception {
        Cloud.get().addUser(BOB, "Secret456", "Bob");
        FanServer porch = ownedFan("AA:BB:CC:00:00:09", BOB, "Porch");
        // The payload is the JSON body a client sends; devices lists client IDs.
        Functions.invoke("windermierShareDevice", new JSONObject().put("senderEmail", BOB).put("senderUsername", "Bob")
                .put("recipientEmail", EMAIL).put("recipientName", "Ann")
                .put("devices", new JSONArray().put(porch.getClientId())).toString());
        return porch;
    }

    private DeviceCodeActivity openCodeScreen(MainActivity main) {
        click(AddDeviceTest.stripItems(main).get(0));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_code));
        return next(main, DeviceCodeActivity.class);
    }

    private static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no alert is showing, so waitUntil keeps polling, and the callers put the
        // literal first so equals tolerates null.
        if (!(d instanceof AlertDialog) || !d.isShowing()) {
            return null;
        }
        TextView m = d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }
}
