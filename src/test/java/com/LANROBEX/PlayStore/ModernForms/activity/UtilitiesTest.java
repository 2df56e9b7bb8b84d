/*
 * Runs the utilities screen against a fan reached directly on its own access point, with no user
 * signed in. The fan reports firmware 01.00.0028 and a reset reason, and the phone's Wi-Fi is made
 * to report the fan's SSID. The app is expected to download 01.00.0030 from the firmware host at
 * start. The test then reads the fan's MAC and reset reason, turns light and fan on, runs the
 * health check and pairs a remote. Finally it installs the downloaded firmware, passing each
 * dialog to Screens.nextAlert when asking for the next one.
 */
package com.LANROBEX.PlayStore.ModernForms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.LANROBEX.PlayStore.ModernForms.AppTest;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.fragment.UtiliDeviceInfoFragment;
import com.LANROBEX.PlayStore.ModernForms.utils.PrefUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.FanServer;
import standin.FirmwareHost;

/** Utilities, without signing in, on the fan's own access point. */
public class UtilitiesTest extends AppTest {
    private FirmwareHost host;

    @Test
    public void utilitiesControlAndUpdateTheFanOnItsAccessPoint() throws Exception {
        host = firmwareHost();
        FanServer fan = fan("AA:BB:CC:00:40:01");
        fan.setFirmwareVersion("01.00.0028");
        fan.set("FrCodes", "3");
        atAccessPoint(fan);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        // The SSID carries quotes because WifiInfo reports named networks in quotes.
        shadowOf(info).setSSID("\"ModernFormsFan_004001\"");
        shadowOf(wifi).setConnectionInfo(info);

        LoginActivity login = startApp();
        // Waiting for the stored firmware name makes the downloaded 01.00.0030 available before
        // the fan's page can offer it.
        waitUntil("the firmware download", () -> "01.00.0030".equals(PrefUtils.readString("key_g2_fw_name")));
        ((ViewPager) login.findViewById(R.id.login_viewpager)).setCurrentItem(2);
        UtilitesActivity utilities = next(login, UtilitesActivity.class);
        waitAdvancing("the fan's page", () -> utilities.getSupportFragmentManager()
                .findFragmentById(R.id.fl_utilites_container) instanceof UtiliDeviceInfoFragment);
        View page = utilities.getSupportFragmentManager().findFragmentById(R.id.fl_utilites_container).getView();
        // the page reads the fan, then offers the downloaded firmware
        Dialog offer = Screens.nextAlert(null);
        assertEquals("AA:BB:CC:00:40:01", ((TextView) page.findViewById(R.id.tv_utili_mac)).getText().toString());
        assertEquals("3", ((TextView) page.findViewById(R.id.tv_show_utili_reset_reason)).getText().toString());
        // Declining the offer keeps the fan on 01.00.0028 until the explicit firmware check at the
        // end.
        click(Screens.button(offer, DialogInterface.BUTTON_NEGATIVE));

        click(page.findViewById(R.id.switch_utili_light));
        click(page.findViewById(R.id.switch_utili_fan));
        waitAdvancing("light and fan on", () -> Boolean.TRUE.equals(fan.get("lightOn")) && Boolean.TRUE.equals(fan.get("fanOn")));
        // Turning both on from the page gives the fan full brightness and speed 3.
        assertEquals(100, fan.get("lightBrightness"));
        assertEquals(3, fan.get("fanSpeed"));

        click(page.findViewById(R.id.bt_utili_device_health));
        Dialog health = Screens.nextAlert(offer);
        assertTrue(((TextView) health.findViewById(android.R.id.message)).getText().toString().contains("has cloud certificate ID"));
        click(Screens.button(health, DialogInterface.BUTTON_POSITIVE));

        click(page.findViewById(R.id.bt_utili_add_remote));
        EditRemoteActivity remotes = next(utilities, EditRemoteActivity.class);
        // The pairing result shows as the dialog after the health one, and the fan then holds
        // exactly one remote.
        Dialog paired = Screens.nextAlert(health);
        assertEquals(1, fan.getRemotes().size());
        click(Screens.button(paired, DialogInterface.BUTTON_POSITIVE));
        // Confirming the pairing dialog finishes EditRemoteActivity.
        assertTrue(remotes.isFinishing());

        click(page.findViewById(R.id.bt_utili_fw_check_button));
        // Accepting the dialog after the pairing one starts the update, which ends when the fan
        // reports 01.00.0030.
        Screens.confirmNext(paired);
        waitAdvancing("the fan to run the new firmware", () -> "01.00.0030".equals(fan.get("firmwareVersion")));
    }
}
