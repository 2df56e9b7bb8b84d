/*
 * Signs in with an owned fan, opens the Control4 integration page from the menu, waits until the
 * fan can be controlled, and presses notify. The test expects the success toast and exactly one
 * SDDP notify received by the fan.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import static org.junit.Assert.assertEquals;

import com.LANROBEX.PlayStore.ModernForms.AppTest;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.FanServer;

/** The Control4 page sends the SSID notify to the fan in control. */
public class ControlFourTest extends AppTest {
    @Test
    public void notifySendsTheSsidNotifyIdToTheFan() {
        FanServer fan = ownedFan("AA:BB:CC:00:49:01", EMAIL, "Den");
        MainActivity main = signedIn();
        openMenuEntry(main, R.id.button4);
        click(onPage(main, R.id.integration_control_four));
        waitForPage(main, ControlFourFragment.class);
        waitUntil("the fan in control", () -> com.LANROBEX.PlayStore.ModernForms.ShadowManager.getInstance().getCanControl());
        click(onPage(main, R.id.control_four_notify_button));
        later(Duration.ofMillis(500));
        assertEquals("Send SSID Notify ID to device successfully", ShadowToast.getTextOfLatestToast());
        // The fan's count is awaited rather than read at once, since the toast alone does not show
        // the notify has arrived.
        waitUntil("the fan's SDDP notify", () -> fan.getSddpNotifyCount() == 1);
    }
}
