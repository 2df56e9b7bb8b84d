package com.LANROBEX.PlayStore.ModernForms.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;

import com.LANROBEX.PlayStore.ModernForms.AppTest;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import standin.FanServer;

/** The alert dialogs of the firmware, remote and utilities tests, and a fan's report (taps, waits and pages are AppTest's). */
final class Screens {
    private Screens() {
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
        AppTest.waitAdvancing("a dialog", () -> alert() != null && alert() != before);
        return alert();
    }

    /** Taps the positive button of the next alert dialog. */
    static Dialog confirmNext(Dialog before) {
        Dialog d = nextAlert(before);
        AppTest.click(button(d, DialogInterface.BUTTON_POSITIVE));
        return d;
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
