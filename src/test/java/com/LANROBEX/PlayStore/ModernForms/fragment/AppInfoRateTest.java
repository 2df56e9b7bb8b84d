/*
 * Tests the app-information page and the rating prompt, which both rely on a per-user
 * UseTimeObject kept in Realm. Helpers read a detached copy of that record and write one back, and
 * they count one use by tapping the power button. A new day is simulated by moving the start time
 * just into the past and pausing and resuming MainActivity. As the tests show, a day counts only
 * when it had four uses, and the count reaches seven at most. The prompt appears on the first use
 * after the seventh counted day unless the user already liked the app.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.LANROBEX.PlayStore.ModernForms.AppTest;
import com.LANROBEX.PlayStore.ModernForms.Objects.UseTimeObject;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.ShadowManager;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;
import com.zentetec.light.common.view.SettingItemView;

import org.junit.Test;

import java.time.Duration;

import io.realm.Realm;

/** The app information page, and the rate dialog after the days of use the app counts. */
public class AppInfoRateTest extends AppTest {

    /**
     * copyFromRealm returns an unmanaged copy, so the test can edit it outside a transaction and
     * save it back later.
     */
    private static UseTimeObject useTime() {
        Realm realm = Realm.getDefaultInstance();
        return realm.copyFromRealm(realm.where(UseTimeObject.class).equalTo("email", EMAIL).findFirst());
    }

    private static void save(UseTimeObject useTime) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // copyToRealmOrUpdate replaces the stored record that has the same primary key with the
        // edited copy.
        realm.copyToRealmOrUpdate(useTime);
        realm.commitTransaction();
    }

    /** Midnight has passed since the app last counted, and the user comes back to it. */
    private static void nextDay(MainActivity main) {
        UseTimeObject useTime = useTime();
        useTime.setStartTime(System.currentTimeMillis() - 1);
        save(useTime);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The pause and resume let MainActivity read the changed start time as it comes back.
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnResume(main);
    }

    /** One use: a tap on the power button, sent to the fan. */
    private static void use(MainActivity main) {
        long before = useTime().getUseCount();
        click(main.findViewById(R.id.main_power_button));
        later(Duration.ofMillis(500));
        // The wait also ends if the rate dialog appears, since the use that brings the prompt may
        // leave the count as it was.
        waitUntil("the use counted", () -> useTime().getUseCount() != before || rateDialog(main) != null);
    }

    private static RateDialogFragment rateDialog(MainActivity main) {
        return (RateDialogFragment) main.getSupportFragmentManager().findFragmentByTag("ratedialog");
    }

    private MainActivity signedInWithFan() {
        ownedFan("AA:BB:CC:00:51:01", EMAIL, "Study");
        MainActivity main = signedIn();
        // Uses are counted from power taps sent to the fan, so the fan must be controllable first.
        waitUntil("the fan in control", () -> ShadowManager.getInstance().getCanControl());
        return main;
    }

    @Test
    public void showsTheVersionAndAsksForARatingOnTheSeventhDay() throws Exception {
        MainActivity main = signedInWithFan();
        openSettingsEntry(main, R.id.button3);
        waitForPage(main, AppInfoFragment.class);
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        assertEquals(version, ((SettingItemView) onPage(main, R.id.siv_app_info_version)).getDesc());
        click(main.findViewById(R.id.main_control_button));

        UseTimeObject useTime = useTime();
        // Starting at six, the four uses and the day change below make the seventh counted day,
        // and the next use brings the prompt.
        useTime.setDayCount(6);
        save(useTime);
        for (int i = 0; i < 4; i++) {
            use(main);
        }
        nextDay(main);
        // No prompt right after the day change; it waits for the next use.
        assertNull(rateDialog(main));
        use(main);
        assertTrue(rateDialog(main).isAdded());
        AlertDialog dialog = (AlertDialog) rateDialog(main).getDialog();
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(useTime().getLike());
        Intent store = shadowOf(main).getNextStartedActivity();
        // The positive button records the like and opens the store page for this package.
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
    }

    @Test
    public void onlyDaysOfFourUsesCountUpToSevenAndALikedAppIsNotAsked() {
        MainActivity main = signedInWithFan();
        // Three uses fall one short of a counted day, so both counts return to zero.
        for (int i = 0; i < 3; i++) {
            use(main);
        }
        nextDay(main);
        assertEquals(0, useTime().getDayCount());
        assertEquals(0, useTime().getUseCount());
        // Up to eight days are tried. With four uses each, days 1 to 7 raise the count by one, and
        // the first use of day 8 brings the prompt and ends both loops.
        for (int day = 1; day <= 8; day++) {
            for (int i = 0; i < 4; i++) {
                use(main);
                if (rateDialog(main) != null) {
                    break;
                }
            }
            if (rateDialog(main) != null) {
                break;
            }
            nextDay(main);
            assertEquals(day, useTime().getDayCount());
        }
        assertTrue(rateDialog(main).isAdded());
        // Showing the prompt resets the day count to zero.
        assertEquals("the count starts again", 0, useTime().getDayCount());
        click(((AlertDialog) rateDialog(main).getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL));
        // The neutral button leaves like false.
        assertFalse(useTime().getLike());

        UseTimeObject useTime = useTime();
        // A like with seven days: a further counted day keeps the count at seven and brings no
        // prompt.
        useTime.setDayCount(7);
        useTime.setLike(true);
        save(useTime);
        for (int i = 0; i < 4; i++) {
            use(main);
        }
        nextDay(main);
        use(main);
        assertEquals("seven days at most", 7, useTime().getDayCount());
        assertNull(rateDialog(main));
    }
}
