/*
 * Checks the two routes by which the main page's firmware update reaches a fan. A G3 fan gets the
 * downloaded file sent directly and reboots into it. A G2 fan on old firmware has the update
 * ordered through the cloud and keeps its running version. Both tests sign in only once the
 * firmware version is saved to preferences, then accept the first alert.
 */
package com.LANROBEX.PlayStore.ModernForms.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.LANROBEX.PlayStore.ModernForms.AppTest;
import com.LANROBEX.PlayStore.ModernForms.utils.PrefUtils;

import org.junit.Test;

import standin.Cloud;
import standin.FanServer;
import standin.FirmwareHost;

/** The main page offers a fan firmware update, sent to the fan locally or through the cloud. */
public class FanFirmwareUpdateTest extends AppTest {
    private FirmwareHost host;

    /** The app starts, downloads the firmware list and files, and the user signs in. */
    private MainActivity signedInAfterDownload(String prefKey, String version) throws Exception {
        Cloud.get().addUser(EMAIL, PASSWORD, "Ann");
        LoginActivity login = startApp();
        waitUntil("the firmware download", () -> version.equals(PrefUtils.readString(prefKey)));
        logIn(login, EMAIL, PASSWORD);
        waitUntil("MainActivity to start", () -> shadowOf(login).peekNextStartedActivity() != null);
        return next(login, MainActivity.class);
    }

    @Test
    public void localUpdateSendsTheDownloadedFileToTheFan() throws Exception {
        host = firmwareHost();
        host.channel("prod").g3 = "02.00.0015";
        FanServer fan = ownedFan("AA:BB:CC:00:33:01", EMAIL, "Porch");   // runs 02.00.0012

        signedInAfterDownload("key_g3_fw_name", "02.00.0015");
        Screens.confirmNext(null);
        waitAdvancing("the fan to run the new firmware", () -> "02.00.0015".equals(fan.get("firmwareVersion")));
        // A boot count of 2 is the single start also seen in the cloud test, plus one reboot into
        // 02.00.0015.
        assertEquals(2, fan.getBootCount());
    }

    @Test
    public void oldG2FanIsUpdatedThroughTheCloud() throws Exception {
        host = firmwareHost();
        FanServer fan = ownedFan("AA:BB:CC:00:33:02", EMAIL, "Hall");
        fan.setFirmwareVersion("01.00.0020");   // below 0.9.27: no local update
        // The fan reports its state, so the cloud holds its 01.00.0020 firmware before the app
        // signs in.
        Screens.report(fan);

        signedInAfterDownload("key_g2_fw_name", "01.00.0030");
        Screens.confirmNext(null);
        // Only otaVersion changes here: the unchanged firmwareVersion and a boot count of 1 show
        // the fan itself was not flashed.
        waitAdvancing("the cloud to order the update", () -> "01.00.0030".equals(fan.get("otaVersion")));
        assertEquals("01.00.0020", fan.get("firmwareVersion"));
        assertEquals(1, fan.getBootCount());
    }
}
