/*
 * Drives the schedule list and editor screens against the in-process cloud and fan servers, and
 * checks what the app writes back. Schedules are seeded and compared in the fan's packed form:
 * packed turns each group of five ints (day, hour, minute, speed, light) into four bytes, and
 * events turns base64 back into one readable string per event, so assertions compare ordered event
 * lists rather than raw base64. The editor is worked through its pages: tapFans toggles fans, the
 * time page and day popup set when, setAction sets speed and light through seek-bar dialogs, and
 * tapSave or save taps the menu's save item. Results are read from each device's reported
 * schedule, or from desired for a fan that never connects.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.LANROBEX.PlayStore.ModernForms.AppTest;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceShadow;
import com.LANROBEX.PlayStore.ModernForms.Objects.WeeklySchedule;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;
import com.LANROBEX.PlayStore.ModernForms.activity.ScheduleContainerActivity;
import com.LANROBEX.PlayStore.ModernForms.manager.ScheduleManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import io.realm.Realm;
import standin.Cloud;
import standin.FanServer;

/** The schedules screen reads each fan's schedule from the cloud, and its editor writes them back. */
public class SchedulesTest extends AppTest {

    @Test
    public void showsEachFansSchedulesAndWarnsOfAnOfflineFan() throws Exception {
        FanServer bedroom = ownedFan("AA:BB:CC:00:01:01", EMAIL, "Bedroom");
        FanServer kitchen = ownedFan("AA:BB:CC:00:01:02", EMAIL, "Kitchen");
        // packed(1, 7, 30, 3, 80) is Monday 07:30 at speed 3 and light 80; Kitchen has the same
        // event plus Friday 22:15 with both speed and light at 0.
        Cloud.get().reportState(bedroom.getClientId(), new JSONObject().put("schedule", packed(1, 7, 30, 3, 80)));
        Cloud.get().reportState(kitchen.getClientId(), new JSONObject().put("schedule", packed(1, 7, 30, 3, 80, 5, 22, 15, 0, 0)));
        // Garage has no fan server, so it is listed but offline, and that is what raises the
        // warning checked at the end.
        Cloud.get().registerDevice("MF_0001FF", EMAIL, "us-east-1:ann", "Garage");   // known, never connected
        MainActivity main = signedIn();
        waitUntil("the devices", () -> names(main).containsAll(Arrays.asList("Bedroom", "Kitchen", "Garage")));

        click(main.findViewById(R.id.main_schedule_button));
        RecyclerView list = main.findViewById(R.id.schedule_list_recycler_view);
        // Three fans give two rows: Bedroom and Kitchen share the Monday 07:30 event and are
        // grouped in one row, Kitchen's Friday 22:15 event gets its own row, and Garage has no
        // schedule.
        waitUntil("two schedule rows", () -> rows(list).size() == 2);
        List<String[]> rows = rows(list);
        // The names in a row are split and sorted so the check does not depend on the order they
        // are joined in.
        assertEquals(Arrays.asList("Bedroom", "Kitchen"), sorted(rows.get(0)[0]));
        assertEquals("M 07:30 AM", rows.get(0)[1]);
        assertEquals("Kitchen", rows.get(1)[0]);
        assertEquals("F 10:15 PM", rows.get(1)[1]);
        // The check is polled because the warning may come after the list is shown; text gives
        // null while the latest dialog has no message view, so the equals is false until then.
        waitUntil("the offline warning", () -> ShadowDialog.getLatestDialog() != null
                && main.getString(R.string.fan_offline_tip_msg).equals(text(ShadowDialog.getLatestDialog(), android.R.id.message)));
    }

    @Test
    public void createsEditsAndDeletesASchedule() throws Exception {
        FanServer bedroom = ownedFan("AA:BB:CC:00:02:01", EMAIL, "Bedroom");
        bedroom.set("scheduleVer", "1");   // takes schedules through the schedule function
        FanServer kitchen = ownedFan("AA:BB:CC:00:02:02", EMAIL, "Kitchen");
        MainActivity main = signedIn();
        waitUntil("the devices", () -> names(main).containsAll(Arrays.asList("Bedroom", "Kitchen")));
        // Opening Bedroom's page and then waiting for its DeviceShadow in Realm to hold a
        // scheduleVer makes sure the app knows this fan takes schedules through the schedule
        // function before the editor saves.
        click(item(main.findViewById(R.id.main_device_recyclerview), R.id.device_item_textview, "Bedroom"));
        waitUntil("Bedroom's shadow", () -> {
            DeviceShadow s = Realm.getDefaultInstance().where(DeviceShadow.class).equalTo("clientId", bedroom.getClientId()).findFirst();
            return s != null && !TextUtils.isEmpty(s.realmGet$scheduleVer());
        });
        click(main.findViewById(R.id.main_schedule_button));
        click(main.findViewById(R.id.ll_add_schedule));

        ScheduleContainerActivity editor = next(main, ScheduleContainerActivity.class);
        tapFans(editor, "Bedroom", "Kitchen");
        click(editor.findViewById(R.id.siv_schedule_info_when));
        TimePicker picker = editor.findViewById(R.id.tp_schedule_time_hour);
        picker.setHour(7);
        picker.setMinute(30);
        // The first tap opens the day popup, and the second tap, after the days are chosen, closes
        // it.
        click(editor.findViewById(R.id.cbx_schedule_time_when));
        PopupWindow days = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup starts with every day ticked, so unticking these five leaves Monday and
        // Friday; that is why the expected events fall on day 1 and day 5 at 07:30.
        for (String day : new String[]{"Sunday", "Tuesday", "Wednesday", "Thursday", "Saturday"}) {
            click(item((RecyclerView) days.getContentView(), R.id.tv_schedule_day, day));
        }
        click(editor.findViewById(R.id.cbx_schedule_time_when));
        click(editor.findViewById(R.id.btn_schedule_time_finish));
        setAction(editor, 4, 60);
        save(editor);

        // Both fans get the same two events, with speed 4 and light 60, whichever path each fan's
        // save takes.
        assertEquals(events(1, 7, 30, 4, 60, 5, 7, 30, 4, 60), events(schedule(bedroom)));
        assertEquals(events(1, 7, 30, 4, 60, 5, 7, 30, 4, 60), events(schedule(kitchen)));
        assertFalse(Cloud.get().device(bedroom.getClientId()).desired.has("owner"));   // the schedule function
        assertTrue(Cloud.get().device(kitchen.getClientId()).desired.has("owner"));    // a shadow update
        RecyclerView list = main.findViewById(R.id.schedule_list_recycler_view);
        assertEquals("M, F 07:30 AM", rows(list).get(0)[1]);

        // Reopening the row edits the same schedule, and only the action changes, to speed 2.
        click(item(list, R.id.tv_schedule_name, rows(list).get(0)[0]));
        editor = next(main, ScheduleContainerActivity.class);
        setAction(editor, 2, 60);
        save(editor);
        assertEquals(events(1, 7, 30, 2, 60, 5, 7, 30, 2, 60), events(schedule(bedroom)));
        assertEquals(events(1, 7, 30, 2, 60, 5, 7, 30, 2, 60), events(schedule(kitchen)));

        // Leaving for the control screen and coming back rebuilds the list from the cloud's
        // reported schedules, so a single row shows that both fans now carry identical events.
        click(main.findViewById(R.id.main_control_button));   // the list again, read back from the cloud
        click(main.findViewById(R.id.main_schedule_button));
        RecyclerView reread = main.findViewById(R.id.schedule_list_recycler_view);
        waitUntil("the row read back", () -> rows(reread).size() == 1);
        assertEquals(Arrays.asList("Bedroom", "Kitchen"), sorted(rows(reread).get(0)[0]));
        click(item(reread, R.id.tv_schedule_name, rows(reread).get(0)[0]));
        ScheduleContainerActivity last = next(main, ScheduleContainerActivity.class);
        assertEquals("Fan Speed 2, Light Level 60", ((com.zentetec.light.common.view.SettingItemView)
                last.findViewById(R.id.siv_schedule_info_action)).getDesc());
        click(last.findViewById(R.id.schedule_bt_delete));
        waitUntil("the editor to close", last::isFinishing);
        // Deleting empties the reported schedule of both fans; schedule also gives an empty string
        // when the key is absent.
        waitUntil("the schedules gone", () -> schedule(bedroom).isEmpty() && schedule(kitchen).isEmpty());
        assertEquals(0, rows(reread).size());
    }

    /** A schedule moved to another fan is cleared from the fan it left. */
    @Test
    public void movingAScheduleToAnotherFanClearsItFromTheFirst() throws Exception {
        FanServer bedroom = ownedFan("AA:BB:CC:00:05:01", EMAIL, "Bedroom");
        FanServer kitchen = ownedFan("AA:BB:CC:00:05:02", EMAIL, "Kitchen");
        Cloud.get().reportState(bedroom.getClientId(), new JSONObject().put("schedule", packed(1, 7, 30, 3, 80)));
        MainActivity main = signedIn();
        waitUntil("the devices", () -> names(main).containsAll(Arrays.asList("Bedroom", "Kitchen")));
        click(main.findViewById(R.id.main_schedule_button));
        click(row(main.findViewById(R.id.schedule_list_recycler_view), R.id.tv_schedule_name, "Bedroom"));

        ScheduleContainerActivity editor = next(main, ScheduleContainerActivity.class);
        // Tapping toggles a fan, so this unticks Bedroom, whose schedule it was, and ticks
        // Kitchen.
        tapFans(editor, "Bedroom", "Kitchen");
        save(editor);

        // The fan the schedule left holds an empty schedule, while Kitchen now has Bedroom's
        // Monday 07:30 event.
        assertEquals("", schedule(bedroom));
        assertEquals(events(1, 7, 30, 3, 80), events(schedule(kitchen)));
    }

    /** The checks of the editor's pages, and the question before a schedule goes to a fan that is offline. */
    @Test
    public void editorRefusesAnIncompleteScheduleAndAsksBeforeSendingToAnOfflineFan() throws Exception {
        ownedFan("AA:BB:CC:00:03:01", EMAIL, "Den");
        String shed = "MF_0003FF";
        Cloud.get().registerDevice(shed, EMAIL, "us-east-1:ann", "Shed");   // known, never connected
        MainActivity main = signedIn();
        waitUntil("the devices", () -> names(main).containsAll(Arrays.asList("Den", "Shed")));
        click(main.findViewById(R.id.main_schedule_button));
        // Shed has no fan server, so opening the list warns about it, and the warning is dismissed
        // before adding a schedule.
        waitUntil("the offline warning", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        click(main.findViewById(R.id.ll_add_schedule));
        ScheduleContainerActivity editor = next(main, ScheduleContainerActivity.class);

        // The checks come in order, fan first, then time, then action, so each save below is
        // refused with the next message once the previous page is filled.
        assertSaveRefused(editor, "Please select a fan first.");
        // With no names given, the fan page is saved with nothing ticked.
        tapFans(editor);
        assertEquals("Need select one fan at least.", ShadowToast.getTextOfLatestToast());
        // Only Shed is chosen, so saving the fan page at once asks about the offline fan and names
        // it.
        click(item(editor.findViewById(R.id.recyclerview_schedule_fans), R.id.tv_edit_item_with_select_name, "Shed"));
        click(editor.findViewById(R.id.btn_schedule_fans_save));
        AlertDialog offline = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(offline, android.R.id.message).contains("Shed"));
        click(offline.getButton(DialogInterface.BUTTON_POSITIVE));
        assertSaveRefused(editor, "Please choose one time at lease.");

        click(editor.findViewById(R.id.siv_schedule_info_when));
        click(editor.findViewById(R.id.cbx_schedule_time_when));
        RecyclerView days = (RecyclerView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // All days start ticked, so tapping all seven unticks them and finishing the time page
        // gives the choose-a-day toast; ticking Monday alone afterwards makes the page valid.
        for (String day : new String[]{"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"}) {
            click(item(days, R.id.tv_schedule_day, day));
        }
        click(editor.findViewById(R.id.btn_schedule_time_finish));
        assertEquals(editor.getString(R.string.please_choose_a_day), ShadowToast.getTextOfLatestToast());
        click(item(days, R.id.tv_schedule_day, "Monday"));
        click(editor.findViewById(R.id.cbx_schedule_time_when));
        click(editor.findViewById(R.id.btn_schedule_time_finish));
        assertSaveRefused(editor, "Please choose one action at lease.");

        // The time picker is never set in this test, and the event stored below is Monday 00:00 at
        // speed 1 and light 0.
        setAction(editor, 1, 0);
        tapSave(editor);
        offline = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(offline, android.R.id.message).contains("Shed"));
        // Declining keeps the editor open and sends nothing, so Shed's desired state gets no
        // schedule.
        click(offline.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(editor.isFinishing());
        assertFalse(Cloud.get().device(shed).desired.has("schedule"));
        tapSave(editor);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        waitUntil("the editor to close", editor::isFinishing);
        // The schedule is read from desired because Shed never connects to report anything, and
        // desired holds what the app sent.
        assertEquals(events(1, 0, 0, 1, 0), events(Cloud.get().device(shed).desired.getString("schedule")));
    }

    /** The rule under every save: ScheduleManager packs a fan's events into its schedule, and both decoders read them back. */
    @Test
    public void packedSchedulesDecodeToTheSameEvents() throws Exception {
        FanServer den = ownedFan("AA:BB:CC:00:04:01", EMAIL, "Den");
        String id = den.getClientId();
        signedIn();
        // The WeeklySchedule constructor takes day, minute, hour, light, speed, while packed and
        // events take day, hour, minute, speed, light; compare (3, 5, 13, 100, 6) here with (3,
        // 13, 5, 6, 100) below.
        ArrayList<WeeklySchedule> sent = new ArrayList<>(Arrays.asList(
                new WeeklySchedule(6, 59, 23, 255, 255, id),    // Saturday 23:59, the last minute; do nothing
                new WeeklySchedule(0, 0, 0, 0, 0, id),          // Sunday 00:00, the first; both off
                new WeeklySchedule(3, 5, 13, 100, 6, id)));     // Wednesday 13:05, full light, top speed
        // The expected descriptions follow the sorted order, so they take the sent events at
        // indexes 1, 2, 0.
        List<String> expected = Arrays.asList(sent.get(1).description(), sent.get(2).description(), sent.get(0).description());

        saveAndWait(id, sent);
        String stored = schedule(den);
        assertEquals(events(0, 0, 0, 0, 0, 3, 13, 5, 6, 100, 6, 23, 59, 255, 255), events(stored));
        assertEquals(expected, descriptions(WeeklySchedule.createAWeeklyScheduleWithShadow(stored, id)));
        assertEquals(expected, descriptions(ScheduleManager.createAWeeklyScheduleWithBase64(stored, id)));

        saveAndWait(id, new ArrayList<>());   // no events left: the schedule is cleared
        assertEquals("", schedule(den));
        assertEquals(0, WeeklySchedule.createAWeeklyScheduleWithShadow(schedule(den), id).size());
    }

    // ------------------------------------------------------------------ helpers

    private static void saveAndWait(String clientId, ArrayList<WeeklySchedule> events) {
        // A one-element array lets the lambda set the result; it stays null until the save
        // answers, and a false answer fails the assert.
        Boolean[] result = new Boolean[1];
        ScheduleManager.getInstance().saveCurrentSchedulesToDevice(clientId, events, ok -> result[0] = ok);
        waitUntil("the schedule saved", () -> result[0] != null);
        assertTrue(result[0]);
    }

    private static List<String> descriptions(List<WeeklySchedule> events) {
        List<String> list = new ArrayList<>();
        for (WeeklySchedule e : events) {
            list.add(e.description());
        }
        return list;
    }

    /** Save is refused with this message: the editor stays open. */
    private static void assertSaveRefused(ScheduleContainerActivity editor, String message) {
        tapSave(editor);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
    }

    /** On the editor's fan page, taps each named fan, ticking or unticking it, and saves the page. */
    private static void tapFans(ScheduleContainerActivity editor, String... names) {
        click(editor.findViewById(R.id.siv_schedule_info_fan));
        RecyclerView fans = editor.findViewById(R.id.recyclerview_schedule_fans);
        for (String name : names) {
            click(item(fans, R.id.tv_edit_item_with_select_name, name));
        }
        click(editor.findViewById(R.id.btn_schedule_fans_save));
    }

    private static void setAction(ScheduleContainerActivity editor, int speed, int light) {
        click(editor.findViewById(R.id.siv_schedule_info_action));
        click(editor.findViewById(R.id.siv_fan_speed));
        seek(speed);
        click(editor.findViewById(R.id.siv_fan_light_level));
        seek(light);
        click(editor.findViewById(R.id.btn_schedule_action_save));
    }

    /** Drags the open seek-bar dialog to value and taps OK. */
    private static void seek(int value) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.sb_light_brightness)).setProgress(value);
        click(dialog.findViewById(R.id.tv_schedule_action_ok));
    }

    private static void tapSave(ScheduleContainerActivity editor) {
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        // Idling the main looper runs the work the save posts, so any toast or dialog it raises
        // can be checked right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void save(ScheduleContainerActivity editor) {
        tapSave(editor);
        // A refused save never finishes the editor, so use this only where the save is meant to go
        // through.
        waitUntil("the editor to close", editor::isFinishing);
    }

    private static String schedule(FanServer fan) {
        return Cloud.get().device(fan.getClientId()).reported.optString("schedule", "");
    }

    /** Schedule entries as the fan keeps them: minute of the week (little-endian 16 bits), speed, brightness. */
    private static String packed(int... dayHourMinuteSpeedLight) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < dayHourMinuteSpeedLight.length; i += 5) {
            int minute = dayHourMinuteSpeedLight[i] * 1440 + dayHourMinuteSpeedLight[i + 1] * 60 + dayHourMinuteSpeedLight[i + 2];
            out.write(minute & 0xff);
            out.write(minute >> 8);
            out.write(dayHourMinuteSpeedLight[i + 3]);
            out.write(dayHourMinuteSpeedLight[i + 4]);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static List<String> events(String base64) {
        byte[] b = Base64.getDecoder().decode(base64);
        List<String> events = new ArrayList<>();
        // The test i + 3 < b.length skips a trailing group shorter than four bytes; each byte is
        // masked with 0xff because Java bytes are signed, so 255 would otherwise read as -1.
        for (int i = 0; i + 3 < b.length; i += 4) {
            int minute = (b[i] & 0xff) | (b[i + 1] & 0xff) << 8;
            // Minute 1890 prints as "1 07:30 fan 3 light 80": the day is 1890/1440 = 1, the hour
            // is 450/60 = 7 and the minute is 1890%60 = 30, and the third and fourth bytes print
            // as fan and light.
            events.add(String.format("%d %02d:%02d fan %d light %d", minute / 1440, minute % 1440 / 60, minute % 60, b[i + 2] & 0xff, b[i + 3] & 0xff));
        }
        return events;
    }

    private static List<String> events(int... dayHourMinuteSpeedLight) {
        return events(packed(dayHourMinuteSpeedLight));
    }

    private static List<String> sorted(String names) {
        // Row names are joined with a comma and a space, as in "Bedroom, Kitchen".
        List<String> list = new ArrayList<>(Arrays.asList(names.split(", ")));
        list.sort(null);
        return list;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** The schedule list's rows: names, then when and what. */
    private static List<String[]> rows(RecyclerView list) {
        List<String[]> rows = new ArrayList<>();
        for (View v : items(list)) {
            rows.add(new String[]{((TextView) v.findViewById(R.id.tv_schedule_name)).getText().toString(),
                    ((TextView) v.findViewById(R.id.tv_schedule_des)).getText().toString()});
        }
        return rows;
    }

    private static List<String> names(MainActivity main) {
        List<String> names = new ArrayList<>();
        for (View v : items(main.findViewById(R.id.main_device_recyclerview))) {
            names.add(((TextView) v.findViewById(R.id.device_item_textview)).getText().toString());
        }
        return names;
    }
}
