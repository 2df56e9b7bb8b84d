/*
 * Starts the app against a firmware host whose prod channel offers G3 fan 02.00.0015 and G3 remote
 * 01.05, and waits until four versions appear in preferences. It then checks where each file was
 * saved and that each file's bytes carry the stated version. The G3 fan file lies under the files
 * directory, and the G3 remote file under the cache directory.
 */
package com.LANROBEX.PlayStore.ModernForms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.LANROBEX.PlayStore.ModernForms.AppTest;
import com.LANROBEX.PlayStore.ModernForms.utils.PrefUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import standin.FirmwareHost;

/** The app downloads the latest fan and remote firmware when it starts. */
public class FirmwareDownloadTest extends AppTest {
    private FirmwareHost host;

    /**
     * Reads the whole file at path and lets FirmwareHost pull the version out of its bytes, so the
     * test checks the contents and not only the saved name.
     */
    private static String versionIn(String path) throws IOException {
        return FirmwareHost.versionOf(Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void startSavesLatestFirmwareFilesAndVersions() throws IOException {
        host = firmwareHost();
        host.channel("prod").g3 = "02.00.0015";
        host.channel("prod").g3Remote = "01.05";

        startApp();
        // All four versions are awaited in one condition. 01.00.0030 and 01.02 are not set here,
        // so they come from the prod channel as firmwareHost() made it.
        waitUntil("the firmware files", () -> "02.00.0015".equals(PrefUtils.readString("key_g3_fw_name"))
                && "01.00.0030".equals(PrefUtils.readString("key_g2_fw_name"))
                && "01.05".equals(PrefUtils.readString("key_g3_remote_fw_ver"))
                && "01.02".equals(PrefUtils.readString("key_uvc_remote_fw_ver")));

        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        assertEquals(new File(files, "Firmware/finished_Gen3Fan.bin").getAbsolutePath(), PrefUtils.readString("key_g3_fw_file_path"));
        assertEquals("02.00.0015", versionIn(PrefUtils.readString("key_g3_fw_file_path")));
        assertEquals("01.00.0030", versionIn(PrefUtils.readString("key_g2_fw_file_path")));
        assertEquals("02.00.0015", PrefUtils.readString("key_g3_fw_cloud_ver"));
        // The cloud version keys are checked as well; the UV-C fan value 04.00.0005 also comes
        // from the host as created.
        assertEquals("04.00.0005", PrefUtils.readString("key_uvc_fw_cloud_ver"));
        assertEquals(new File(cache, "Remote/BleRemote.bin").getAbsolutePath(), PrefUtils.readString("key_g3_remote_file_path"));
        assertEquals("01.05", versionIn(PrefUtils.readString("key_g3_remote_file_path")));
        assertEquals("01.02", versionIn(PrefUtils.readString("key_uvc_remote_file_path")));
        assertTrue(PrefUtils.readString("key_uvc_remote_file_path").endsWith("UVC_MF_Remote.bin"));
    }
}
