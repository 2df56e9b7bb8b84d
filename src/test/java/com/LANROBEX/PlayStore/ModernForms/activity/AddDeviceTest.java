/*
 * Drives the add-device wizard end to end against a FanServer and the Cloud records. The setup
 * method puts the phone on the fan's own Wi-Fi before each test. openAddDevice, pickNetwork and
 * nameDevice walk the wizard, and upToStepFive chains them so a test starts at step five; the
 * polling test stops earlier to check refusals. step reads whichever fragment fills the wizard's
 * frame, while dialog, title and dialogMessage read the latest showing alert. The static
 * stripItems and stripNames are shared with DeviceCodeTest to read the main screen's device strip.
 */
package com.LANROBEX.PlayStore.ModernForms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.LANROBEX.PlayStore.ModernForms.AppTest;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.fragment.AddDeviceStepFive;
import com.LANROBEX.PlayStore.ModernForms.fragment.AddDeviceStepFour;
import com.LANROBEX.PlayStore.ModernForms.fragment.AddDeviceStepThree;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import standin.Cloud;
import standin.FanServer;

/** A fan added over its Wi-Fi access point, from the main screen's "+" to the device in the strip. */
public class AddDeviceTest extends AppTest {

    /**
     * Its last three bytes, 11:22:33, are the same digits as the suffix of the access point's SSID
     * set up before each test.
     */
    private static final String MAC = "AA:BB:CC:11:22:33";

    /** The phone has joined the fan's own network, as the user is told to do on step two. */
    @Before
    public void onTheFansNetwork() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The quotes are part of the value, since WifiInfo reports a UTF-8 SSID wrapped in double
        // quotes.
        shadowOf(info).setSSID("\"ModernFormsFan_112233\"");
        // Set on the application's WifiManager, so any code asking it for the connection info sees
        // the fan's network.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void addsAFanOverItsAccessPoint() throws IOException {
        FanServer fan = fan(MAC);
        fan.setFirmwareVersion("02.01.0030");
        atAccessPoint(fan);
        MainActivity main = signedIn();
        // From here the fan has joined the home network and is registered to the signed-in user,
        // which the checks below read from both the cloud and the local Realm database.
        AddDeviceActivity add = upToStepFive(main);

        Cloud.Device inCloud = Cloud.get().device(fan.getClientId());
        assertEquals(EMAIL, inCloud.owner);
        assertEquals("Study", inCloud.name);
        DeviceObject saved = Realm.getDefaultInstance().where(DeviceObject.class).equalTo("clientId", fan.getClientId()).findFirst();
        assertNotNull(saved);
        assertEquals("Study", ((TextView) add.findViewById(R.id.step_five_deviceName_view)).getText().toString());

        click(add.findViewById(R.id.step_five_choosePhoto_view));
        // The photo button starts a chooser for a result; the test answers it directly with a file
        // URI instead of going through a gallery.
        Intent picker = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        shadowOf(add).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo()));
        // Both must hold: the upload has set the cloud device's object key, and the step's image
        // view has a drawable.
        waitUntil("the photo in the cloud", () -> Cloud.get().device(fan.getClientId()).objectKey != null
                && ((android.widget.ImageView) add.findViewById(R.id.step_five_deviceImage_view)).getDrawable() != null);
        // The local record must carry the same object key the cloud stored, so the upload's key
        // also reached Realm.
        assertEquals(inCloud.objectKey, Realm.getDefaultInstance().where(DeviceObject.class)
                .equalTo("clientId", fan.getClientId()).findFirst().realmGet$objectKey());

        click(add.findViewById(R.id.step_five_next_button));
        // Next on step five ends the wizard, and the fan is then expected in the main screen's
        // strip under the name it was given.
        assertTrue(add.isFinishing());
        waitUntil("the fan in the strip", () -> stripNames(main).contains("Study"));
    }

    /** A picked photo that is already 75x75 is uploaded and shown as it is (bitmaps as on a device). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void uploadsAPhotoThatIsAlready75By75() throws IOException {
        FanServer fan = fan(MAC);
        fan.setFirmwareVersion("02.01.0030");
        atAccessPoint(fan);
        AddDeviceActivity add = upToStepFive(signedIn());

        click(add.findViewById(R.id.step_five_choosePhoto_view));
        Intent picker = shadowOf(add).getNextStartedActivityForResult().intent;
        shadowOf(add).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo(75, 75)));
        // Waits for either outcome, an object key in the cloud or an alert, so a failed upload
        // ends the wait instead of timing out.
        waitUntil("the upload's answer", () -> Cloud.get().device(fan.getClientId()).objectKey != null || dialog() != null);
        // Passes when no dialog shows; if one does, its message becomes the failure text and names
        // the upload error.
        assertNull("no upload error", dialog() == null ? null : dialogMessage());
        waitUntil("the photo shown", () -> ((android.widget.ImageView) add.findViewById(R.id.step_five_deviceImage_view)).getDrawable() != null);
    }

    /** The poll of the access point goes on until a fan answers; a wrong Wi-Fi password (401) is asked
     *  again and the corrected one is sent; a blank name is refused before anything is sent. */
    @Test
    public void pollsTheAccessPointAndAsksAgainForAWrongPassword() {
        FanServer fan = fan(MAC);
        fan.setFirmwareVersion("02.01.0030");
        MainActivity main = signedIn();
        AddDeviceActivity add = openAddDevice(main);
        // Seven seconds pass before any fan answers, and the wizard must not have reached step
        // three meanwhile.
        later(Duration.ofSeconds(7));
        assertFalse("no fan answers yet", step(add) instanceof AddDeviceStepThree);
        // Only now does the fan answer, so reaching step three afterwards shows that the polling
        // kept going.
        atAccessPoint(fan);

        pickNetwork(add, "Home", "wrongpass");
        ((EditText) add.findViewById(R.id.step_four_name_textview)).setText("   ");
        // Spaces alone count as blank, and the refusal dialog comes before the wizard moves on.
        click(add.findViewById(R.id.step_four_next_button));
        assertEquals("The device name can not be left blank. Please enter a name and try again.", dialogMessage());
        nameDevice(add, "Study");

        // The fan rejected wrongpass, and the app reopens the password prompt, titled Password
        // Error, instead of moving past step four.
        waitUntil("the password asked again", () -> dialog() != null && "Password Error".contentEquals(title(dialog())));
        assertNull("not joined with the wrong password", Cloud.get().device(fan.getClientId()));
        AlertDialog again = dialog();
        // The padded entry still ends at step five below, so surrounding spaces do not stop the
        // join.
        editText(again).setText(" wifipass1 ");
        click(again.getButton(AlertDialog.BUTTON_POSITIVE));
        waitAdvancing("step five", () -> step(add) instanceof AddDeviceStepFive);
        assertEquals(EMAIL, Cloud.get().device(fan.getClientId()).owner);
    }

    // ------------------------------------------------------------------ helpers

    /** The "+" at the head of the strip opens the bottom sheet; "Add Device" there starts the activity. */
    private AddDeviceActivity openAddDevice(MainActivity main) {
        // Position 0 of the strip is the + tile, ahead of the fans and groups.
        click(stripItems(main).get(0));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        click(sheet.findViewById(R.id.bottom_sheet_add_device));
        return next(main, AddDeviceActivity.class);
    }

    /** Step three lists the networks the fan scanned; one is tapped and its password typed. */
    private void pickNetwork(AddDeviceActivity add, String ssid, String password) {
        // Both conditions are needed: step three can show before the fan's scan list holds the
        // wanted SSID, and item gives null for a row that is not there.
        waitAdvancing("the networks the fan sees", () -> step(add) instanceof AddDeviceStepThree
                && item(add.findViewById(R.id.step_three_recycler_view), R.id.add_three_ssid_name, ssid) != null);
        click(item(add.findViewById(R.id.step_three_recycler_view), R.id.add_three_ssid_name, ssid));
        AlertDialog dialog = dialog();
        // The prompt is titled with the tapped SSID, which shows the right row was hit.
        assertEquals(ssid, title(dialog).toString());
        editText(dialog).setText(password);
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(step(add) instanceof AddDeviceStepFour);
    }

    private static void nameDevice(AddDeviceActivity add, String name) {
        ((EditText) add.findViewById(R.id.step_four_name_textview)).setText(name);
        click(add.findViewById(R.id.step_four_next_button));
    }

    /**
     * Null while no step fragment fills the frame, which the instanceof checks read as not there
     * yet.
     */
    private static Fragment step(AddDeviceActivity add) {
        return add.getSupportFragmentManager().findFragmentById(R.id.add_mainframe_layout);
    }

    /** From the main screen's "+" to step five: the home network given to the fan, the fan named Study. */
    private AddDeviceActivity upToStepFive(MainActivity main) {
        AddDeviceActivity add = openAddDevice(main);
        pickNetwork(add, "Home", "wifipass1");
        nameDevice(add, "Study");
        waitAdvancing("step five", () -> step(add) instanceof AddDeviceStepFive);
        return add;
    }

    /** A picture in the phone's storage, as a gallery would hand it over. */
    private static Uri photo() throws IOException {
        return photo(120, 80);
    }

    private static Uri photo(int width, int height) throws IOException {
        // Both sizes write to the same cache file, so each call replaces the previous picture.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null unless the latest dialog is a showing AlertDialog, so a closed dialog or the bottom
        // sheet reads as none.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    private static CharSequence title(AlertDialog dialog) {
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        // An empty title instead of null lets callers use contentEquals without a null check.
        return title == null ? "" : title.getText();
    }

    private static String dialogMessage() {
        // Requires a showing alert: dialog() returns null otherwise and this call would throw.
        TextView message = dialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    static List<View> stripItems(MainActivity main) {
        return items(main.findViewById(R.id.main_device_recyclerview));
    }

    static List<String> stripNames(MainActivity main) {
        List<String> names = new ArrayList<>();
        for (View v : stripItems(main)) {
            // Labels are read tile by tile, in strip order.
            names.add(((TextView) v.findViewById(R.id.device_item_textview)).getText().toString());
        }
        return names;
    }
}
