/*
 * Exercises the main screen against FanServer fans and the Cloud records. Each test creates an
 * owned fan, signs in and waits, through foundLocally or a label check, until the selection
 * settles. It then taps or drags controls and checks both the fan's stored keys and the screen's
 * labels. Changes leave through a 300 ms batch, so send lets that time pass and then polls the fan
 * for the expected value. The slider helpers turn a tick number into a touch point on the arc and
 * dispatch a down and an up there, which makes the tick arithmetic the key to each level or power
 * check.
 */
package com.LANROBEX.PlayStore.ModernForms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.LANROBEX.PlayStore.ModernForms.AppTest;
import com.LANROBEX.PlayStore.ModernForms.LevelSlider;
import com.LANROBEX.PlayStore.ModernForms.PowerSlider;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.ShadowManager;
import com.LANROBEX.PlayStore.ModernForms.utils.BitmapUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.TimeZone;

import standin.Cloud;
import standin.FanServer;
import standin.Functions;

/** The signed-in main screen loads the user's fans and groups and controls the selected fan. */
public class DeviceControlTest extends AppTest {
    /**
     * There are 70 ticks per half turn, so tick 35 sits a quarter turn from either end; π/70 is
     * about 0.045 rad.
     */
    private static final double STEP = Math.PI / 70;   // the sliders' angle between ticks

    /** Devices and groups from the cloud functions, the thumbnail from S3, the first fan selected; the service's tick refreshes it. */
    @Test
    public void loadsDevicesGroupsAndThumbnailAndRefreshesOnTheServiceTick() throws Exception {
        FanServer fan = ownedFan("AA:BB:CC:00:00:01", EMAIL, "Living room");
        Cloud.get().attach(RuntimeEnvironment.getApplication());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Cloud.get().putObject(Cloud.IMAGE_BUCKET, "living.png", png.toByteArray());
        // Pointing the cloud device at the stored object makes this 8x8 PNG the fan's thumbnail.
        Cloud.get().device(fan.getClientId()).objectKey = "living.png";
        Cloud.get().device(fan.getClientId()).bucketKey = Cloud.IMAGE_BUCKET;
        // The function's JSON reply carries the new group's id, which the next call needs to add
        // the fan.
        String groupId = new JSONObject(Functions.invoke("windermierCreateGroup",
                new JSONObject().put("email", EMAIL).put("groupName", "Downstairs").toString())).getString("groupId");
        Functions.invoke("windermierAddDeviceToGroup", new JSONObject().put("groupId", groupId)
                .put("devices", new JSONObject().put(fan.getClientId(), "Living room")).toString());

        MainActivity main = signedIn();
        foundLocally(main, "Living room");
        RecyclerView strip = main.findViewById(R.id.main_device_recyclerview);
        // Three tiles: the + tile at 0, the fan at 1 and the group at 2, the positions tile() is
        // called with below.
        assertEquals(3, strip.getAdapter().getItemCount());
        assertEquals("Living room", text(main, R.id.main_currentdevice_textview));
        assertEquals("Downstairs", ((TextView) tile(strip, 2).findViewById(R.id.device_item_textview)).getText().toString());
        // The download is done once the file the app caches under the object key exists.
        waitUntil("the thumbnail", () -> BitmapUtils.getImageFile("living.png").exists());
        waitUntil("the thumbnail shown", () -> ((ImageView) tile(strip, 1).findViewById(R.id.device_item_imageview)).getDrawable() != null);

        // Set on the fan itself, so the app can learn of it only by reading the fan again.
        fan.set("lightOn", true);   // switched at the wall
        fan.set("lightBrightness", 70);
        // Fifteen seconds let the service's periodic read run, and 70% on the power label shows
        // the new brightness arrived.
        later(Duration.ofSeconds(15));
        waitUntil("the state refreshed", () -> text(main, R.id.main_power_textview).equals("70%"));
    }

    /** Taps on the selected local fan change the fan over /mf, not the cloud shadow. */
    @Test
    public void localFanSwitchesFanLightPowerAndDirection() throws Exception {
        FanServer fan = ownedFan("AA:BB:CC:00:00:01", EMAIL, "Living room");
        MainActivity main = signedIn();
        foundLocally(main, "Living room");
        // The first local connection writes the phone's timezone to the fan; waiting for it means
        // the taps below start after that write.
        waitUntil("the timezone sent on the first local connect", () -> fan.get("timezone") != null);

        click(main.findViewById(R.id.main_fan_image));
        send(fan, "fanOn", true);
        assertTrue(((LevelSlider) main.findViewById(R.id.main_level_slider)).getIsOn());
        // Tick 23 (63 − 40) is expected to map to fan speed 4, labelled LV4.
        slideLevel(main.findViewById(R.id.main_level_slider), 63 - 40);
        send(fan, "fanSpeed", 4);
        assertEquals("LV4", text(main, R.id.main_level_textview));

        click(main.findViewById(R.id.main_lightbuilb_image));
        send(fan, "lightOn", true);
        // Tick 52 is expected to give brightness 73.
        slidePower(main.findViewById(R.id.main_power_slider), 52);
        send(fan, "lightBrightness", 73);
        assertEquals("73%", text(main, R.id.main_power_textview));

        // The power button switches both fan and light off, and the level label reads OFF.
        click(main.findViewById(R.id.main_power_button));
        send(fan, "fanOn", false);
        assertEquals(false, fan.get("lightOn"));
        assertEquals("OFF", text(main, R.id.main_level_textview));

        // Direction opens a picker; winter then OK is expected to send reverse.
        click(main.findViewById(R.id.main_fan_direction_image));
        click(main.findViewById(R.id.sw_winter_button));
        click(main.findViewById(R.id.sw_ok_button));
        send(fan, "fanDirection", "reverse");

        JSONObject desired = Cloud.get().shadow(fan.getClientId()).getJSONObject("state").optJSONObject("desired");
        // No fanOn in the shadow's desired state shows these taps went only to the fan; desired
        // may also be missing entirely.
        assertFalse("local changes stay off the cloud shadow", desired != null && desired.has("fanOn"));
    }

    /** A phone zone half an hour east of UTC that no named zone matches reaches the fan as a UTC offset. */
    @Test
    public void sendsAHalfHourZoneEastOfUtcOnTheFirstLocalConnect() {
        TimeZone phoneZone = TimeZone.getDefault();
        // Kolkata is UTC+5:30, and the fan is expected to receive the string UTC-5:30; finally
        // restores the default zone so later tests keep the phone's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            FanServer fan = ownedFan("AA:BB:CC:00:00:07", EMAIL, "Porch");
            MainActivity main = signedIn();
            foundLocally(main, "Porch");
            waitUntil("the timezone sent on the first local connect", () -> fan.get("timezone") != null);
            assertEquals("UTC-5:30", fan.get("timezone"));
        } finally {
            TimeZone.setDefault(phoneZone);
        }
    }

    /** A fan connected to the cloud but not on this network: control through the cloud, and the sleep timer's gate. */
    @Test
    public void cloudOnlyFanIsControlledThroughItsShadowAndRefusesTheSleepTimer() throws Exception {
        FanServer fan = ownedFan("AA:BB:CC:00:00:02", EMAIL, "Bedroom");
        // Stopping the fan's local server leaves only the cloud path, and the reported state gives
        // the shadow fanOn true and speed 5.
        fan.stop();
        Cloud.get().reportState(fan.getClientId(), new JSONObject().put("fanOn", true).put("fanSpeed", 5));
        MainActivity main = signedIn();
        waitUntil("the fan shown from its cloud shadow", () -> text(main, R.id.main_level_textview).equals("LV5"));
        // settle gives the local checks time to answer, so the control flags below are read after
        // they did.
        settle();
        assertTrue(ShadowManager.getInstance().getCloudControl());
        assertFalse(ShadowManager.getInstance().getLocalControl());

        click(main.findViewById(R.id.main_fan_image));
        batch();
        // Passes once desired has fanOn false; the default of true in optBoolean keeps a missing
        // key from counting.
        waitUntil("the cloud shadow's desired fanOn", () -> {
            JSONObject desired = Cloud.get().shadow(fan.getClientId()).optJSONObject("state").optJSONObject("desired");
            return desired != null && desired.has("fanOn") && !desired.optBoolean("fanOn", true);
        });
        assertEquals("OFF", text(main, R.id.main_level_textview));

        click(main.findViewById(R.id.main_sleep_image));
        assertEquals("Setting sleep timer requires the Android app to be on the same Wi-Fi network as the device.",
                ShadowToast.getTextOfLatestToast());
        // The toast replaces the sleep panel: nothing fills the extra frame.
        assertEquals(null, main.getSupportFragmentManager().findFragmentById(R.id.main_extra_framelayout));
    }

    /** A fan that the cloud reports disconnected: each control is refused with the offline toast and nothing is sent. */
    @Test
    public void offlineFanRefusesControlsWithTheToast() throws Exception {
        FanServer fan = ownedFan("AA:BB:CC:00:00:03", EMAIL, "Porch");
        fan.stop();
        // With connected false in the reported state, the app must treat the fan as offline.
        Cloud.get().reportState(fan.getClientId(), new JSONObject().put("connected", false));
        MainActivity main = signedIn();
        waitUntil("the cloud answered", () -> text(main, R.id.main_currentdevice_textview).equals("Porch")
                && main.findViewById(R.id.main_progressbar).getVisibility() != View.VISIBLE);
        settle();
        // The cloud device's version is the baseline; if it is unchanged after the taps, nothing
        // was written.
        int version = Cloud.get().device(fan.getClientId()).version;

        for (int id : new int[]{R.id.main_fan_image, R.id.main_power_button, R.id.main_fan_direction_image, R.id.main_sleep_image}) {
            // Reset before each tap, so the latest toast belongs to that control and not an
            // earlier one.
            ShadowToast.reset();
            click(main.findViewById(id));
            assertEquals("This fan is offline.", ShadowToast.getTextOfLatestToast());
        }
        batch();
        assertEquals(version, Cloud.get().device(fan.getClientId()).version);
    }

    /** Breeze, the sleep timer (set, then cancel) and away mode on a local fan. */
    @Test
    public void breezeSleepTimerAndAwayModeOnALocalFan() throws Exception {
        FanServer fan = ownedFan("AA:BB:CC:00:00:04", EMAIL, "Study");
        fan.set("fanOn", true);
        fan.set("windSpeed", 2);
        MainActivity main = signedIn();
        foundLocally(main, "Study");
        // The breeze button is visible for this fan before breeze is switched on.
        assertEquals(View.VISIBLE, main.findViewById(R.id.natural_wind).getVisibility());

        click(main.findViewById(R.id.natural_wind));
        send(fan, "wind", true);
        // Breeze keeps the speed already on the fan, 2, which the label shows as Breeze LV2.
        assertEquals("2", String.valueOf(fan.get("windSpeed")));
        assertEquals("Breeze\nLV2", text(main, R.id.main_level_textview));
        slideLevel(main.findViewById(R.id.main_level_slider), 63 - 50);   // slider level 6 is breeze 3
        send(fan, "windSpeed", 3);
        assertEquals("Breeze\nLV3", text(main, R.id.main_level_textview));

        click(main.findViewById(R.id.main_sleep_image));
        ((NumberPicker) main.findViewById(R.id.sleep_light_hourpicker)).setValue(1);
        ((NumberPicker) main.findViewById(R.id.sleep_light_minpicker)).setValue(30);
        ((NumberPicker) main.findViewById(R.id.sleep_fan_minpicker)).setValue(45);
        // Seconds since the epoch, read before Start, bound the end time the app computes.
        long now = System.currentTimeMillis() / 1000;
        click(main.findViewById(R.id.sleep_start_button));
        // 1 h 30 min gives 3600 + 1800 = 5400 s for the light; 45 min gives 2700 s for the fan.
        send(fan, "lightTimer", 5400);
        assertEquals(2700, fan.get("fanTimer"));
        long lightEnd = ((Number) fan.get("lightSleepTimer")).longValue();
        // The light's end time must be now plus 5400 s, with 5 s allowed between reading the clock
        // and the fan storing the value.
        assertTrue(lightEnd >= now + 5400 && lightEnd <= now + 5400 + 5);
        assertEquals("Sleep 00:45\n01:30", text(main, R.id.main_sleeptimer_textview));
        fan.set("windSpeed", 1);   // changed at the remote
        later(Duration.ofSeconds(15));   // the service's tick renders the fan's state and timers
        waitUntil("the state refreshed", () -> text(main, R.id.main_level_textview).equals("Breeze\nLV1"));
        // The periodic refresh must redraw the state without losing the running timers' label.
        assertEquals("Sleep 00:45\n01:30", text(main, R.id.main_sleeptimer_textview));

        click(main.findViewById(R.id.main_sleep_image));   // a timer runs: asks to cancel it first
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the confirm click posted before the fan is checked.
        shadowOf(Looper.getMainLooper()).idle();
        send(fan, "lightTimer", 0);
        // Cancelling zeroes both timers on the fan, and the label reads Sleep Off.
        assertEquals(0, fan.get("fanSleepTimer"));
        assertEquals("Sleep Off", text(main, R.id.main_sleeptimer_textview));
        click(main.findViewById(R.id.sleep_cancel_button));

        click(main.findViewById(R.id.iv_away_mode));
        // Away mode asks for confirmation in a MsgDialogFragment first.
        dialogButton(main, "MsgDialogFragment", DialogInterface.BUTTON_POSITIVE);
        waitUntil("away mode on the fan", () -> Boolean.TRUE.equals(fan.get("awayModeEnabled")));
        // Away mode, unlike the local taps above, also reaches the cloud shadow's desired state.
        waitUntil("away mode in the cloud shadow", () -> {
            JSONObject desired = Cloud.get().shadow(fan.getClientId()).optJSONObject("state").optJSONObject("desired");
            return desired != null && desired.optBoolean("awayModeEnabled");
        });
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_awaymode_textview).getVisibility());
    }

    /** The 300 ms batch: changes made within it reach the fan together, in one request, and not before. */
    @Test
    public void changesWithinTheBatchGoOutAsOneRequest() throws Exception {
        FanServer fan = ownedFan("AA:BB:CC:00:00:05", EMAIL, "Hall");
        MainActivity main = signedIn();
        foundLocally(main, "Hall");
        waitUntil("the timezone sent", () -> fan.get("timezone") != null);
        // The version after the timezone write is the baseline for counting requests.
        int version = Cloud.get().device(fan.getClientId()).version;

        click(main.findViewById(R.id.main_fan_image));
        click(main.findViewById(R.id.main_lightbuilb_image));
        // 200 of the batch's 300 ms pass; the real 300 ms sleep gives any background send time to
        // show, yet fanOn must still be false.
        later(Duration.ofMillis(200));
        Thread.sleep(300);
        assertEquals("nothing goes out before the batch's time", false, fan.get("fanOn"));
        // The last 100 ms completes the batch.
        later(Duration.ofMillis(100));
        waitUntil("both changes", () -> Boolean.TRUE.equals(fan.get("fanOn")) && Boolean.TRUE.equals(fan.get("lightOn")));
        // Exactly one more version means both taps travelled in a single request.
        assertEquals(version + 1, Cloud.get().device(fan.getClientId()).version);
    }

    /** The sliders: positions map to fan levels 1-6 and off, light power 0-100 (0 is light off, no brightness). */
    @Test
    public void slidersMapPositionsToLevelsAndPower() throws Exception {
        FanServer fan = ownedFan("AA:BB:CC:00:00:06", EMAIL, "Den");
        fan.set("lightOn", true);
        MainActivity main = signedIn();
        foundLocally(main, "Den");
        LevelSlider level = main.findViewById(R.id.main_level_slider);
        PowerSlider power = main.findViewById(R.id.main_power_slider);

        // Tick 53 gives speed 1, and tick 3, the top, gives speed 6.
        slideLevel(level, 63 - 10);
        send(fan, "fanSpeed", 1);
        slideLevel(level, 63 - 60);
        send(fan, "fanSpeed", 6);
        slideLevel(level, 63 - 2);   // the bottom end is off
        send(fan, "fanOn", false);
        // Off leaves the stored speed at 6; only fanOn changes.
        assertEquals(6, fan.get("fanSpeed"));
        assertEquals("OFF", text(main, R.id.main_level_textview));

        slidePower(power, 37);   // half way
        send(fan, "lightBrightness", 49);
        assertEquals("49%", text(main, R.id.main_power_textview));
        slidePower(power, 7.5);   // the bottom end switches the light off and keeps the brightness
        send(fan, "lightOn", false);
        assertEquals(49, fan.get("lightBrightness"));
        assertEquals("0%", text(main, R.id.main_power_textview));
    }

    /** The light on a UVC (G) fan: on/off only, and the tip dialog before the lamp goes on. */
    @Test
    public void uvcFanLightAsksFirstAndIsOnOrOff() throws Exception {
        FanServer fan = ownedFan("AA:BB:CC:00:00:07", EMAIL, "Kitchen");
        fan.set("isUvcFan", true);
        MainActivity main = signedIn();
        foundLocally(main, "Kitchen");
        // A UVC fan's light has no percentage: the label shows OFF or ON.
        assertEquals("OFF", text(main, R.id.main_power_textview));

        click(main.findViewById(R.id.main_lightbuilb_image));
        DialogFragment tip = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("UVCTipDialog");
        assertNotNull("the UVC tip is asked first", tip);
        // While the tip is open the lamp stays off, even after a full batch.
        batch();
        assertEquals(false, fan.get("lightOn"));
        click(tip.getDialog().findViewById(R.id.bt_Yes));
        send(fan, "lightOn", true);
        assertEquals("ON", text(main, R.id.main_power_textview));

        slidePower(main.findViewById(R.id.main_power_slider), 30);   // below half snaps to off
        send(fan, "lightOn", false);
        assertEquals("OFF", text(main, R.id.main_power_textview));
    }

    // ---- helpers ----

    /** Waits until the selected fan (its name shown) is found on the local network, and its other checks answered. */
    public static void foundLocally(MainActivity main, String name) {
        // Both the name label and the local-control flag must hold; the name alone shows only that
        // the fan is selected.
        waitUntil(name + " found on the local network", () -> text(main, R.id.main_currentdevice_textview).equals(name)
                && ShadowManager.getInstance().getLocalControl());
        settle();
    }

    /** Lets the selection's other checks (the cloud's, the local static and dynamic reads) answer too. */
    public static void settle() {
        // One second of wall-clock time, measured with the system clock.
        long end = System.currentTimeMillis() + 1000;
        waitUntil("the checks to answer", () -> System.currentTimeMillis() > end);
    }

    /** Lets the 300 ms batch go out and waits until the fan has the value. */
    private static void send(FanServer fan, String key, Object value) {
        batch();
        // value.equals compares boxed types too, so an Integer 4 would not match a stored Long 4.
        waitUntil(key + " = " + value, () -> value.equals(fan.get(key)));
    }

    private static void batch() {
        later(Duration.ofMillis(300));
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static View tile(RecyclerView strip, int position) {
        // Null for a tile that is not laid out, which the assertion reports by position.
        RecyclerView.ViewHolder holder = strip.findViewHolderForAdapterPosition(position);
        assertNotNull("tile " + position + " shown", holder);
        return holder.itemView;
    }

    static void dialogButton(MainActivity main, String tag, int which) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " shown", f);
        ((AlertDialog) ((DialogFragment) f).getDialog()).getButton(which).performClick();
        // Idling runs the click's posted work before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger put down on tick i of the fan slider and lifted (tick 3 is the top, 62 the bottom). */
    static void slideLevel(LevelSlider slider, int tick) {
        // θ falls from π/2 at tick 0; tick 35 gives θ = 0, a point r to the right of the left edge
        // at mid height.
        double theta = Math.PI / 2 - STEP * tick;
        // A radius of 0.84 of the width puts the touch on the slider's arc, whose centre is the
        // left edge at mid height.
        double r = slider.getWidth() * 0.84;
        touch(slider, (float) (r * Math.cos(theta)), (float) (slider.getHeight() / 2.0 - r * Math.sin(theta)));
    }

    /** A finger put down on tick i of the light slider and lifted (tick 7 is the bottom, 68 the top). */
    static void slidePower(PowerSlider slider, double tick) {
        // Mirror of slideLevel with the centre on the right edge: tick 35 gives a = 0, the point
        // (w − r, h/2), and tick 37 lies two steps above it.
        double a = STEP * tick - Math.PI / 2;
        double r = slider.getWidth() * 0.84;
        touch(slider, (float) (slider.getWidth() - r * Math.cos(a)), (float) (slider.getHeight() / 2.0 - r * Math.sin(a)));
    }

    private static void touch(View view, float x, float y) {
        assertTrue("the slider is laid out", view.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        // Down and up at one point, 50 ms apart, so the slider sees a tap on one tick and not a
        // drag.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
