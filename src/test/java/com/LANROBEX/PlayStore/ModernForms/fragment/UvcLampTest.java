package com.LANROBEX.PlayStore.ModernForms.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.LANROBEX.PlayStore.ModernForms.AppTest;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.DeviceControlTest;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;

import org.junit.Test;

import java.time.Duration;

import standin.FanServer;

/** J21: a UVC fan's lamp usage reset and auto-off, from its device page. */
public class UvcLampTest extends AppTest {

    @Test
    public void resetsLampUsageAndSetsAutoOff() {
        FanServer fan = ownedFan("AA:BB:CC:00:00:21", EMAIL, "Kitchen");
        fan.set("isUvcFan", true);
        fan.set("uvcUsageInMins", 600);
        MainActivity main = signedIn();
        DeviceControlTest.foundLocally(main, "Kitchen");

        click(main.findViewById(R.id.main_settings_button));
        click(find(main, SettingsFragment.class).getView().findViewById(R.id.button5));
        click(find(main, SubSettingsFragment.class).getView().findViewById(R.id.button2));
        RecyclerView devices = find(main, DevicesFragment.class).getView().findViewById(R.id.devices_main_recyclerview);
        click(devices.findViewHolderForAdapterPosition(0).itemView);
        waitUntil("the device page", () -> find(main, DeviceInfoFragment.class) != null);
        Fragment info = find(main, DeviceInfoFragment.class);
        assertEquals(View.VISIBLE, info.getView().findViewById(R.id.bt_uvc_reset).getVisibility());

        click(info.getView().findViewById(R.id.bt_uvc_reset));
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitUntil(key + " = " + value, () -> value.equals(fan.get(key)));
    }

    private static View dialog(FragmentManager fm, String tag) {
        DialogFragment f = (DialogFragment) fm.findFragmentByTag(tag);
        assertNotNull(tag + " shown", f);
        return f.getDialog().getWindow().getDecorView();
    }

    private static Fragment find(MainActivity main, Class<? extends Fragment> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }
}
