/*
 * Drives the factory-reset flow from a fan's info page. After local control is up, it taps the
 * reset button, slides the removal switch and accepts the alert that follows. It then checks three
 * things: the fan is gone from the app's default Realm, the cloud has no record of it or of any
 * device for the owner, and the fan's own state is back to its defaults.
 */
package com.LANROBEX.PlayStore.ModernForms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.LANROBEX.PlayStore.ModernForms.AppTest;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.SlideSwitch;
import com.LANROBEX.PlayStore.ModernForms.fragment.DeviceInfoFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.FactoryResetFragment;
import com.LANROBEX.PlayStore.ModernForms.ShadowManager;

import org.junit.Test;

import io.realm.Realm;
import standin.Cloud;
import standin.FanServer;

/** Remove a device (factory reset) from its info page. */
public class DeviceRemovalTest extends AppTest {
    @Test
    public void resetRemovesTheDeviceFromFanAndCloud() {
        FanServer fan = ownedFan("AA:BB:CC:00:35:01", EMAIL, "Porch");
        // The light is turned on first, so the false read at the end shows the reset changed the
        // fan's state rather than leaving a default untouched.
        fan.set("lightOn", true);
        MainActivity main = signedIn();
        waitAdvancing("local control", () -> ShadowManager.getInstance().getLocalControl());

        DeviceInfoFragment info = openDeviceInfo(main);
        click(info.getView().findViewById(R.id.deviceinfo_reset_button));
        waitAdvancing("the reset page", () -> page(main) instanceof FactoryResetFragment);
        SlideSwitch slide = page(main).getView().findViewById(R.id.slide_switch_remove);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP at x = 10000 is the only touch event sent to complete the slide; no
        // down or move events come before it.
        slide.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10000f, 1f, 0));
        Screens.confirmNext(null);

        // Polls the default Realm until no DeviceObject with the fan's clientId is left.
        waitAdvancing("the device to leave the app", () -> Realm.getDefaultInstance()
                .where(DeviceObject.class).equalTo("clientId", fan.getClientId()).findFirst() == null);
        assertNull(Cloud.get().device(fan.getClientId()));
        assertTrue(Cloud.get().devicesOf(EMAIL).isEmpty());
        assertEquals(false, fan.get("lightOn"));   // factory state
    }
}
