/*
 * Exercises the advanced settings page for a user whose cloud groups decide what it shows. Before
 * each test the firmware host advertises one G2 version on the prod channel and another on dev, so
 * a refresh reveals which channel is in use. The main test exports and clears the log and toggles
 * the firmware-update switch. It refreshes versions on prod, flips the sale switch to dev,
 * refreshes again and runs an empty Bonjour search. The second test checks that a user outside the
 * test group gets no sale switch.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.LANROBEX.PlayStore.ModernForms.AppTest;
import com.LANROBEX.PlayStore.ModernForms.NetworkCenter;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.LoginActivity;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;
import com.LANROBEX.PlayStore.ModernForms.utils.MyToCloudLogManager;
import com.LANROBEX.PlayStore.ModernForms.utils.PrefUtils;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.time.Duration;

import standin.Cloud;
import standin.FirmwareHost;

import static org.robolectric.Shadows.shadowOf;

/** The advanced page: log, firmware switch and refresh, the sale switch, the Bonjour list. */
public class AdvancedTest extends AppTest {
    private FirmwareHost host;

    @Before
    public void firmwareVersions() {
        host = firmwareHost();
        // Distinct versions on the two channels let the G2 label show which endpoint the refresh
        // used.
        host.channel("prod").g2 = "01.00.0031";
        host.channel("dev").g2 = "01.00.0099";
    }

    /** A user of the cloud in the given groups, signed in from the app's start. */
    private MainActivity signedInAs(String... groups) {
        Cloud.get().addUser(EMAIL, PASSWORD, "Ann", groups);
        LoginActivity login = startApp();
        logIn(login, EMAIL, PASSWORD);
        // The wait covers the time between logIn and MainActivity being queued to start.
        waitUntil("MainActivity to start", () -> shadowOf(login).peekNextStartedActivity() != null);
        return next(login, MainActivity.class);
    }

    @Test
    public void logFirmwareSwitchRefreshSaleSwitchAndBonjour() {
        // Membership in the test group is what shows the sale switch, as the second test confirms
        // with another group.
        MainActivity main = signedInAs("test");
        openSettingsEntry(main, R.id.bt_advanced);
        waitForPage(main, AdvancedFragment.class);

        File log = new File(MyToCloudLogManager.getLogPath(), MyToCloudLogManager.logFileName);
        click(onPage(main, R.id.bt_log_export));
        // The export goes to the log bucket under a folder keyed by the user's email; one file
        // there means one upload.
        File folder = Cloud.get().s3Object(NetworkCenter.LOG_BUCKET, "ModernForms/" + EMAIL);
        waitUntil("the log uploaded", () -> folder.list() != null && folder.list().length == 1);
        assertTrue(log.exists());
        click(onPage(main, R.id.bt_log_clear));
        assertFalse(log.exists());

        click(onPage(main, R.id.iv_firmwareUpdate));
        // With a default of true the switch counts as open until stored otherwise. The first click
        // turns it off and the second turns it back on.
        assertFalse(PrefUtils.readBoolean("FirmwareUpdateIsOpen", true));
        click(onPage(main, R.id.iv_firmwareUpdate));
        assertTrue(PrefUtils.readBoolean("FirmwareUpdateIsOpen", true));

        TextView g2 = (TextView) onPage(main, R.id.tv_G2_version);
        click(onPage(main, R.id.bt_fw_refresh));
        waitUntil("the prod versions", () -> g2.getText().toString().startsWith("Gen 1/2: 01.00.0031"));

        assertEquals(View.VISIBLE, onPage(main, R.id.ll_sale_test).getVisibility());
        click(onPage(main, R.id.iv_sale_test));
        // Turning on the sale switch shows the endpoint label and sends the next refresh to the
        // dev channel, so 01.00.0099 is expected.
        assertEquals(View.VISIBLE, onPage(main, R.id.tv_using_endpoint).getVisibility());
        click(onPage(main, R.id.bt_fw_refresh));
        waitUntil("the dev versions", () -> g2.getText().toString().startsWith("Gen 1/2: 01.00.0099"));

        click(onPage(main, R.id.siv_advanced_bonjour_item));
        waitForPage(main, BonjourListFragment.class);
        TextView found = (TextView) onPage(main, R.id.tv_bonjour_list_no_one_found);
        later(Duration.ofSeconds(2 + 10)); // the product search starts after 2 s and reports after 10 s
        waitUntil("the search over", () -> found.getText().length() > 0);
        assertEquals(main.getString(R.string.no_product_is_found), found.getText().toString());
    }

    @Test
    public void saleSwitchOnlyForTheTestGroup() {
        MainActivity main = signedInAs("staff");
        openSettingsEntry(main, R.id.bt_advanced);
        waitForPage(main, AdvancedFragment.class);
        assertEquals(View.GONE, onPage(main, R.id.ll_sale_test).getVisibility());
    }
}
