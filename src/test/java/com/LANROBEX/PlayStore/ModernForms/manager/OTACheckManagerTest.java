/*
 * Checks OTACheckManager's firmware rules, first storing the downloaded firmware name of each kind
 * in preferences. A version's first field picks its kind, here 01, 02 and 04 under the g2, g3 and
 * uvc keys. An update is needed when a firmware of that kind is downloaded and has a higher minor
 * or revision, and any text after the revision is ignored. isNeedLocalOTA decides whether the
 * update may go over the local network, and isTimeNeedCheck checks each fan id at most once in 24
 * hours.
 */
package com.LANROBEX.PlayStore.ModernForms.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.LANROBEX.PlayStore.ModernForms.FwUtils;
import com.LANROBEX.PlayStore.ModernForms.utils.OTATimeCheckPrefUtils;
import com.LANROBEX.PlayStore.ModernForms.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the fan firmware update: version comparison, local-or-cloud choice, 24-hour gate. */
@RunWith(RobolectricTestRunner.class)
public class OTACheckManagerTest {
    private final OTACheckManager ota = OTACheckManager.getInstance();

    @Test
    public void deviceVersionIsComparedWithTheDownloadedOneOfItsKind() {
        PrefUtils.writeString("key_g2_fw_name", "01.00.0030");
        PrefUtils.writeString("key_g3_fw_name", "02.01.0012");
        PrefUtils.writeString("key_uvc_fw_name", "04.00.0005");

        // Version 02.00.0013 is compared with the downloaded 02.01.0012: its minor 00 is lower, so
        // an update is needed even though its revision 0013 is higher.
        assertTrue(ota.isNeedOTAByVer("02.00.0013"));       // minor
        assertTrue(ota.isNeedOTAByVer("01.00.0029"));       // revision
        assertTrue(ota.isNeedOTAByVer("02.01.0011-b7"));    // branch id after the revision is ignored
        assertFalse(ota.isNeedOTAByVer("02.01.0012-b7"));
        assertFalse(ota.isNeedOTAByVer("02.02.0001"));      // device newer
        assertFalse(ota.isNeedOTAByVer("04.00.0005"));
        assertFalse(ota.isNeedOTAByVer("03.00.0001"));      // no firmware of that kind

        PrefUtils.writeString("key_uvc_fw_name", "");
        assertFalse(ota.isNeedOTAByVer("04.00.0001"));      // nothing downloaded
        assertEquals(FwUtils.FW_TYPE_UVC, FwUtils.getFwType("04.00.0001"));
        assertEquals("", FwUtils.getFwType("02.01"));
    }

    @Test
    public void localUpdateOnlyWhereTheFanTakesIt() {
        PrefUtils.writeString("key_g2_fw_name", "01.00.0030");
        PrefUtils.writeString("key_g3_fw_name", "02.00.0012");
        PrefUtils.writeString("key_uvc_fw_name", "04.00.0005");
        assertTrue(ota.isNeedLocalOTA("01.00.0027"));
        // With the g2 firmware at 01.00.0030, a device at revision 0027 may update locally but one
        // at 0026 may not.
        assertFalse(ota.isNeedLocalOTA("01.00.0026"));
        assertTrue(ota.isNeedLocalOTA("02.00.0003"));
        assertTrue(ota.isNeedLocalOTA("04.00.0001"));

        PrefUtils.writeString("key_g3_fw_name", "02.00.0011");
        assertFalse(ota.isNeedLocalOTA("02.00.0003"));      // that firmware must go through the cloud
    }

    @Test
    public void eachFanIsCheckedOnceADay() {
        // The first check of an id returns true and records the time, so a second check right
        // after is false, while another id is unaffected.
        assertTrue(ota.isTimeNeedCheck("MF_000001"));
        assertFalse(ota.isTimeNeedCheck("MF_000001"));
        assertTrue(ota.isTimeNeedCheck("MF_000002"));

        OTATimeCheckPrefUtils.writeLong("MF_000001", System.currentTimeMillis() - 23 * 3600 * 1000L);
        assertFalse(ota.isTimeNeedCheck("MF_000001"));
        // A time 24 hours and one second ago passes the gate, and the true answer records the time
        // again, so the next call is false.
        OTATimeCheckPrefUtils.writeLong("MF_000001", System.currentTimeMillis() - 24 * 3600 * 1000L - 1000);
        assertTrue(ota.isTimeNeedCheck("MF_000001"));
        assertFalse(ota.isTimeNeedCheck("MF_000001"));
    }
}
