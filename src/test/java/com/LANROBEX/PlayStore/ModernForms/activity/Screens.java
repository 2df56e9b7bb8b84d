package com.LANROBEX.PlayStore.ModernForms.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.LANROBEX.PlayStore.ModernForms.AppTest;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.fragment.DeviceInfoFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.DevicesFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.SubSettingsFragment;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.FanServer;

/** What the firmware and remote job tests do on the app's screens (taps are AppTest.click). */
final class Screens {
    private Screens() {
    }

    /** Like AppTest.waitUntil, but the main looper's clock runs on, so delayed posts (polls, scans) come due. */
    static void waitAdvancing(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest alert dialog on screen, or null. */
    static Dialog alert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && (d instanceof androidx.appcompat.app.AlertDialog || d instanceof android.app.AlertDialog)) {
                return d;
            }
        }
        return null;
    }

    static Button button(Dialog d, int which) {
        return d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
    }

    /** Waits for an alert dialog other than before, and returns it. */
    static Dialog nextAlert(Dialog before) {
        Screens.waitAdvancing("a dialog", () -> alert() != null && alert() != before);
        return alert();
    }

    /** Taps the positive button of the next alert dialog. */
    static Dialog confirmNext(Dialog before) {
        Dialog d = nextAlert(before);
        AppTest.click(button(d, DialogInterface.BUTTON_POSITIVE));
        return d;
    }

    static Fragment page(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_extra_framelayout);
    }

    /** Menu → Settings: the settings page. */
    static View openSettings(MainActivity main) {
        AppTest.click(main.findViewById(R.id.main_settings_button));
        AppTest.click(main.findViewById(R.id.settings_menu_framelayout).findViewById(R.id.button5));
        waitAdvancing("the settings page", () -> page(main) instanceof SubSettingsFragment);
        return page(main).getView();
    }

    /** Menu → Settings → Devices → the first device: its info page. */
    static DeviceInfoFragment openDeviceInfo(MainActivity main) {
        AppTest.click(openSettings(main).findViewById(R.id.button2));
        waitAdvancing("the device list", () -> page(main) instanceof DevicesFragment && laidOut(page(main).getView()
                .findViewById(R.id.devices_main_recyclerview)).getChildCount() > 0);
        AppTest.click(laidOut(page(main).getView().findViewById(R.id.devices_main_recyclerview)).getChildAt(0));
        waitAdvancing("the device info page", () -> page(main) instanceof DeviceInfoFragment);
        return (DeviceInfoFragment) page(main);
    }

    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** Something changes on the fan, so it reports its whole state to the cloud. */
    static void report(FanServer fan) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + fan.getAddress() + "/mf").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject().put("lightOn", false).toString().getBytes(StandardCharsets.UTF_8));
        }
        c.getResponseCode();
    }
}
