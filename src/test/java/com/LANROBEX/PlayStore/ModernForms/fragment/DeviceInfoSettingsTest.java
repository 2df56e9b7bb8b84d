/*
 * Tests the device info page of one owned fan named Bedroom, opened through the settings menu
 * after sign-in. Most tests call infoPage, which creates the fan, signs in, opens the page and
 * waits for local control. They then act on the page and check the fan's own state, the cloud's
 * device record and the Realm DeviceObject. One test stops the fan first so only the cloud path
 * remains. Another pauses and resumes MainActivity to show that reset-reason queries stop in the
 * background.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.LANROBEX.PlayStore.ModernForms.AppTest;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.ShadowManager;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import io.realm.Realm;
import standin.Cloud;
import standin.FanServer;

/** The device info page of a fan, opened from Settings > Devices, and what it sends. */
public class DeviceInfoSettingsTest extends AppTest {

    /**
     * Set by infoPage or by the away test; device() and the assertions read its client id, so it
     * must be set before them.
     */
    private FanServer fan;

    @Test
    public void renamesAFan() {
        MainActivity main = infoPage();
        click(main.findViewById(R.id.deviceinfo_editname_button));
        AlertDialog dialog = dialog();
        EditText field = editText(dialog);
        // The rename dialog opens with the current name already filled in.
        assertEquals("Bedroom", field.getText().toString());
        field.setText("Den");
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));

        waitUntil("the new name", () -> "Den".equals(((TextView) main.findViewById(R.id.deviceinfo_name_textview)).getText().toString()));
        // The new name reached both the cloud record and the local DeviceObject.
        assertEquals("Den", Cloud.get().device(fan.getClientId()).name);
        assertEquals("Den", device().getDeviceName());
    }

    @Test
    public void changesTheFansPhoto() throws IOException {
        MainActivity main = infoPage();
        click(main.findViewById(R.id.deviceinfo_editphoto_button));
        // Choosing item 1 of the photo dialog's list leads to a chooser intent, as the next lines
        // check.
        dialog().getListView().performItemClick(null, 1, 1);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // The picker's result is delivered by hand, carrying the file URI of a freshly written
        // PNG.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo()));

        // Waiting for the object key in Realm and then comparing it with the cloud's shows the
        // upload was recorded in both places.
        waitUntil("the photo stored", () -> device().realmGet$objectKey() != null);
        Cloud.Device inCloud = Cloud.get().device(fan.getClientId());
        assertEquals(inCloud.objectKey, device().realmGet$objectKey());
        // The uploaded file exists under the device's bucket and object key.
        assertTrue(Cloud.get().s3Object(inCloud.bucketKey, inCloud.objectKey).isFile());
        assertNotNull(((ImageView) main.findViewById(R.id.deviceinfo_device_image)).getDrawable());
    }

    @Test
    public void rebootsAFanOnTheSameNetwork() {
        MainActivity main = infoPage();
        click(main.findViewById(R.id.deviceinfo_reboot_button));
        // The reboot confirmation is a framework AlertDialog, unlike the appcompat dialogs the
        // dialog() helper returns.
        click(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        // A boot count of 2 means one reboot since the fan started.
        waitUntil("the fan to reboot", () -> fan.getBootCount() == 2);
        assertEquals("The device is rebooting.", ShadowToast.getTextOfLatestToast());
        // The page closes once the reboot has been sent.
        assertFalse(page(main) instanceof DeviceInfoFragment);
    }

    @Test
    public void turnsOnAdaptiveLearning() {
        MainActivity main = infoPage();
        click(main.findViewById(R.id.deviceinfo_adaptive_image));
        waitUntil("the fan learning", () -> Boolean.TRUE.equals(fan.get("adaptiveLearning")));
    }

    @Test
    public void setsTheFansTimeZone() {
        MainActivity main = infoPage();
        click(main.findViewById(R.id.ll_device_info_time_zone));
        // The time zone list shows in a popup window, found as the latest one the application
        // opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The row is picked by its label; the fan then receives only the part in brackets,
        // CST6CDT.
        click(item((RecyclerView) popup.getContentView(), R.id.tv_item_timezone_name, "America/Chicago (CST6CDT)"));

        waitUntil("the fan's time zone", () -> "CST6CDT".equals(fan.get("timezone")));
        assertEquals("CST6CDT", ((TextView) main.findViewById(R.id.tv_time_zone_value)).getText().toString());
        waitUntil("the toast", () -> ("Sent timezone CST6CDT to device Bedroom.").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void notifiesTheFansSsid() {
        MainActivity main = infoPage();
        View notify = main.findViewById(R.id.sddp_notify_button);
        assertEquals(View.VISIBLE, notify.getVisibility());
        click(notify);
        waitUntil("the fan's answer", () -> "Send SSID Notify ID to device successfully".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The certificate the fan holds is shown; one shorter than 10 characters is called invalid. */
    @Test
    public void checksTheFansCloudCertificate() {
        MainActivity main = infoPage();
        click(main.findViewById(R.id.bt_device_health));
        waitUntil("the verdict", () -> message() != null);
        // A valid certificate ID shows as 64 lowercase hex characters. Passing message() as the
        // assertion text shows the actual dialog text on failure.
        assertTrue(message(), message().matches("Device " + fan.getClientId() + " has cloud certificate ID: [0-9a-f]{64}"));

        // Six characters is under the 10-character limit, so the verdict turns to INVALID.
        fan.setCertificateId("abc123");
        click(main.findViewById(R.id.bt_device_health));
        // The wait looks for abc123 so that the earlier verdict dialog is not mistaken for the new
        // one.
        waitUntil("the verdict", () -> message() != null && message().contains("abc123"));
        assertEquals("Device " + fan.getClientId() + " has INVALID cloud certificate ID: abc123", message());
    }

    /** Away from the fan's network (the cloud still has it): reboot and health check are refused, and
     *  adaptive learning goes to the fan through the cloud. */
    @Test
    public void awayFromTheFanOnlyTheCloudPathWorks() {
        fan = ownedFan("AA:BB:CC:00:00:01", EMAIL, "Bedroom");
        // Stopping the fan leaves the cloud as the only way to reach it, so local control stays
        // false.
        fan.stop();
        MainActivity main = signedIn();
        openInfo(main);
        assertFalse(ShadowManager.getInstance().getLocalControl());

        click(main.findViewById(R.id.deviceinfo_reboot_button));
        // The reboot refusal shows as a dialog, read through message().
        assertEquals("You must be on the same network as the device you are trying to reboot.\nPlease try again later", message());
        click(main.findViewById(R.id.bt_device_health));
        // The health check refuses with a toast instead of a dialog.
        assertEquals("Device is not found locally.", ShadowToast.getTextOfLatestToast());
        click(main.findViewById(R.id.deviceinfo_adaptive_image));
        // Adaptive learning lands in the cloud's desired state for the device rather than on the
        // fan.
        waitUntil("the cloud's desired state", () -> Cloud.get().device(fan.getClientId()).desired.optBoolean("adaptiveLearning"));
    }

    /** The fan's reset reason is asked while the page shows, not while the app is in the background. */
    @Test
    public void asksTheResetReasonOnlyWhileThePageShows() {
        MainActivity main = infoPage();
        TextView reason = main.findViewById(R.id.tv_show_device_reset_reason);
        fan.set("FrCodes", "3");
        // The page reads the fan's value by itself, so the test only waits for the label to
        // change.
        waitAdvancing("the reset reason", () -> "3".contentEquals(reason.getText()));

        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        // Pause, stop and saving state together bring the activity to the background.
        instrumentation.callActivityOnSaveInstanceState(main, new Bundle());
        fan.set("FrCodes", "5");
        // Thirty seconds of uptime pass while the activity is stopped; the label still shows 3, so
        // no query picked up the fan's 5.
        long back = SystemClock.uptimeMillis() + 30000;
        waitAdvancing("half a minute in the background", () -> SystemClock.uptimeMillis() >= back);
        assertEquals("3", reason.getText().toString());

        instrumentation.callActivityOnRestart(main);
        instrumentation.callActivityOnStart(main);
        instrumentation.callActivityOnResume(main);
        ReflectionHelpers.callInstanceMethod(main, "onPostResume");   // where Android resumes the activity's fragments
        // The value 5 appears only after resume, showing that the queries start again.
        waitUntil("the new reset reason", () -> "5".contentEquals(reason.getText()));
    }

    // ------------------------------------------------------------------ helpers

    /** Ann's fan "Bedroom", reachable on her network; its page opened once the app reaches it locally. */
    private MainActivity infoPage() {
        fan = ownedFan("AA:BB:CC:00:00:01", EMAIL, "Bedroom");
        MainActivity main = signedIn();
        openInfo(main);
        // Local control must be on before returning, because reboot and the health check need the
        // fan on the same network.
        waitUntil("local control", () -> ShadowManager.getInstance().getLocalControl());
        return main;
    }

    /** The menu button, Settings, Devices, then the fan. */
    private static void openInfo(MainActivity main) {
        // The fan must show in the device strip before its info page can be opened.
        waitUntil("the fan in the strip", () -> item(main.findViewById(R.id.main_device_recyclerview), R.id.device_item_textview, "Bedroom") != null);
        openDeviceInfo(main);
        assertEquals("Bedroom", ((TextView) main.findViewById(R.id.deviceinfo_name_textview)).getText().toString());
    }

    private DeviceObject device() {
        // Looks up the fan's DeviceObject by client id in the default Realm; the result may be
        // null until the fan is stored.
        return Realm.getDefaultInstance().where(DeviceObject.class).equalTo("clientId", fan.getClientId()).findFirst();
    }

    /**
     * Writes a 120 by 80 single-colour PNG into the app cache and returns its file URI, to serve
     * as the picked photo.
     */
    private static Uri photo() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffcc6633);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Fails the test unless the latest dialog is an appcompat AlertDialog that is showing.
     */
    private static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("a dialog shows", d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    /**
     * Returns null while no dialog shows or the latest one has no message view, so waits on
     * message() keep polling instead of throwing.
     */
    private static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return null;
        }
        TextView m = d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }
}
