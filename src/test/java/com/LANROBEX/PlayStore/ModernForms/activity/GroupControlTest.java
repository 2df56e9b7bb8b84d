/*
 * Owns two fans, stops the local server of one, and puts both into a group through the cloud
 * functions. It then signs in, selects the group and taps the fan image. The local member must
 * turn on through its own server with no fanOn in its cloud shadow. The stopped member only gets
 * fanOn in its shadow's desired state and stays off. The desired helper reads that part of a
 * shadow.
 */
package com.LANROBEX.PlayStore.ModernForms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.LANROBEX.PlayStore.ModernForms.AppTest;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.ShadowManager;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;

import standin.Cloud;
import standin.FanServer;
import standin.Functions;

/** A group's control reaches its local members over /mf and the others through the group shadow function. */
public class GroupControlTest extends AppTest {

    @Test
    public void groupTapReachesTheLocalFanDirectlyAndTheOtherThroughTheCloud() throws Exception {
        FanServer near = ownedFan("AA:BB:CC:00:00:11", EMAIL, "Living room");
        FanServer away = ownedFan("AA:BB:CC:00:00:12", EMAIL, "Cabin");
        away.stop();   // still connected to the cloud, not on this network
        // The group id comes from the create call's JSON reply and is needed to add both devices
        // by clientId.
        String groupId = new JSONObject(Functions.invoke("windermierCreateGroup",
                new JSONObject().put("email", EMAIL).put("groupName", "All fans").toString())).getString("groupId");
        Functions.invoke("windermierAddDeviceToGroup", new JSONObject().put("groupId", groupId)
                .put("devices", new JSONObject().put(away.getClientId(), "Cabin").put(near.getClientId(), "Living room")).toString());

        MainActivity main = signedIn();
        RecyclerView strip = main.findViewById(R.id.main_device_recyclerview);
        waitUntil("the strip", () -> strip.getAdapter().getItemCount() == 4);
        // Tile index 3 is tapped only after the adapter holds four items, so the index exists.
        click(DeviceControlTest.tile(strip, 3));
        // Besides the group name being shown, the IP map must already hold the near fan's
        // clientId, so the app knows that member is local before the tap.
        waitUntil("the group's members checked", () -> "All fans".equals(((TextView) main.findViewById(R.id.main_currentdevice_textview)).getText().toString())
                && ShadowManager.getInstance().getAllIpsWithClientId() != null
                && ShadowManager.getInstance().getAllIpsWithClientId().containsValue(near.getClientId()));
        DeviceControlTest.settle();

        click(main.findViewById(R.id.main_fan_image));
        // Lets 300 ms pass after the tap before the fans are polled.
        later(Duration.ofMillis(300));
        waitUntil("the local member on", () -> Boolean.TRUE.equals(near.get("fanOn")));
        waitUntil("the other member's shadow", () -> desired(away).optBoolean("fanOn"));
        assertFalse("the local member is not sent through the cloud", desired(near).has("fanOn"));
        assertEquals(false, away.get("fanOn"));
    }

    /**
     * Gives an empty object when the shadow has no desired part, so callers can use has and
     * optBoolean without a null check.
     */
    private static JSONObject desired(FanServer fan) {
        JSONObject desired = Cloud.get().shadow(fan.getClientId()).optJSONObject("state").optJSONObject("desired");
        return desired == null ? new JSONObject() : desired;
    }
}
