/*
 * Marks a fan as a UVC fan with 600 minutes of lamp use, signs in, reaches the fan locally and
 * opens its info page, where the reset button must show. The test confirms the reset and waits for
 * usage to reach 0 on the fan. It then picks 45 minutes in the auto-off dialog and waits for that
 * time and the enabled flag, and finally taps the switch again and waits for auto-off to be
 * disabled.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.LANROBEX.PlayStore.ModernForms.AppTest;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.DeviceControlTest;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;

import org.junit.Test;

import java.time.Duration;

import standin.FanServer;

/** A UVC fan's lamp usage reset and auto-off, from its device page. */
public class UvcLampTest extends AppTest {

    @Test
    public void resetsLampUsageAndSetsAutoOff() {
        FanServer fan = ownedFan("AA:BB:CC:00:00:21", EMAIL, "Kitchen");
        fan.set("isUvcFan", true);
        fan.set("uvcUsageInMins", 600);
        MainActivity main = signedIn();
        DeviceControlTest.foundLocally(main, "Kitchen");

        Fragment info = openDeviceInfo(main);
        assertEquals(View.VISIBLE, info.getView().findViewById(R.id.bt_uvc_reset).getVisibility());

        click(info.getView().findViewById(R.id.bt_uvc_reset));
        // The reset dialog is looked up in the activity's fragment manager and the auto-off one
        // below in the info fragment's child manager, because a tag is only found in the manager
        // that shows it.
        click(dialog(main.getSupportFragmentManager(), "UVCResetDialog").findViewById(R.id.bt_remind_me));
        send(fan, "uvcUsageInMins", 0);

        click(info.getView().findViewById(R.id.switch_uvc_auto_off));
        View autoOff = dialog(info.getChildFragmentManager(), "uvc_auto_off_dialog");
        autoOff.findViewById(R.id.rb_auto_off_forty_five).performClick();
        click(autoOff.findViewById(R.id.bt_auto_off_ok));
        send(fan, "uvcAutoOffTimeInMins", 45);
        assertEquals(true, fan.get("uvcAutoOffEnabled"));

        click(info.getView().findViewById(R.id.switch_uvc_auto_off));   // on: the switch turns it off at once
        send(fan, "uvcAutoOffEnabled", false);
    }

    private static void send(FanServer fan, String key, Object value) {
        later(Duration.ofMillis(300));
        // The values are compared with equals, so value must have the same boxed type the fan
        // holds, such as Integer 0 or Boolean false; a Long would never match.
        waitUntil(key + " = " + value, () -> value.equals(fan.get(key)));
    }

    private static View dialog(FragmentManager fm, String tag) {
        DialogFragment f = (DialogFragment) fm.findFragmentByTag(tag);
        assertNotNull(tag + " shown", f);
        return f.getDialog().getWindow().getDecorView();
    }
}
