/*
 * Signs in with two owned fans and one group holding the first of them, then walks the devices
 * page: it opens the group's info page and a fan's info page, going back each time, and finally
 * drags one tile onto another. The saved order is read from the ControllerObject rows in the
 * default Realm, where each row names a device or a group. After the drag the test expects the
 * first two entries swapped and the third unchanged.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.LANROBEX.PlayStore.ModernForms.AppTest;
import com.LANROBEX.PlayStore.ModernForms.Objects.ControllerObject;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import standin.FanServer;
import standin.Functions;

/** My devices: the list, a device's and a group's info, and drag reordering kept in Realm. */
public class MyDevicesTest extends AppTest {

    /**
     * Lists the ControllerObject rows in Realm's result order, taking the device name when a
     * device is set and the group name otherwise.
     */
    private static List<String> savedOrder() {
        List<String> names = new ArrayList<>();
        for (ControllerObject c : Realm.getDefaultInstance().where(ControllerObject.class).findAll()) {
            names.add(c.getDevice() != null ? c.getDevice().getDeviceName() : c.getGroup().getGroupName());
        }
        return names;
    }

    /** A long press on one tile, then a drag onto the place of another. */
    private static void drag(RecyclerView list, View from, View to) {
        // All events share one down time t; the moves come 20 ms apart and the up at t + 300.
        long t = SystemClock.uptimeMillis();
        float x = from.getLeft() + from.getWidth() / 2f;
        float y = from.getTop() + from.getHeight() / 2f;
        // The down touch followed by the long click starts the drag before any move arrives.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        from.performLongClick();
        // Offset from the centre of the source tile to the target, pushed a quarter tile width
        // further right; e.g. tiles 200 wide at left 0 and 200 give dx = 200 + 50 = 250.
        float dx = to.getLeft() - from.getLeft() + from.getWidth() / 4f;
        float dy = to.getTop() - from.getTop();
        // Ten evenly spaced moves: step i sits at fraction i/10 of the offset, so the tenth lands
        // at x + dx, where the up is sent.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    @Test
    public void listsOpensInfoAndKeepsTheDraggedOrder() throws Exception {
        FanServer first = ownedFan("AA:BB:CC:00:54:01", EMAIL, "Kitchen");
        ownedFan("AA:BB:CC:00:54:02", EMAIL, "Bedroom");
        String group = new JSONObject(Functions.invoke("windermierCreateGroup",
                new JSONObject().put("email", EMAIL).put("groupName", "Upstairs").toString())).getString("groupId");
        Functions.invoke("windermierAddDeviceToGroup", new JSONObject().put("email", EMAIL).put("groupId", group)
                .put("devices", new JSONObject().put(first.getClientId(), "Kitchen")).toString());
        MainActivity main = signedIn();
        // Three rows are expected: the two fans and the group.
        waitUntil("the devices saved", () -> savedOrder().size() == 3);

        openSettingsEntry(main, R.id.button2);
        waitForPage(main, DevicesFragment.class);
        RecyclerView list = (RecyclerView) onPage(main, R.id.devices_main_recyclerview);
        click(row(list, R.id.device_item_textview, "Upstairs"));
        waitForPage(main, GroupInfoFragment.class);
        // Each visit ends with back, and the list is looked up again once the devices page is
        // shown anew.
        main.onBackPressed();
        waitForPage(main, DevicesFragment.class);
        list = (RecyclerView) onPage(main, R.id.devices_main_recyclerview);
        click(row(list, R.id.device_item_textview, "Bedroom"));
        waitForPage(main, DeviceInfoFragment.class);
        long read = System.currentTimeMillis() + 1500; // the page is read while the app's checks of the fan finish
        waitUntil("a moment", () -> System.currentTimeMillis() > read);
        main.onBackPressed();
        waitForPage(main, DevicesFragment.class);

        list = (RecyclerView) onPage(main, R.id.devices_main_recyclerview);
        List<String> before = savedOrder();
        String a = before.get(0);
        String b = before.get(1);
        // Dragging the first saved entry onto the second should swap them: [a, b, c] becomes [b,
        // a, c].
        drag(list, row(list, R.id.device_item_textview, a), row(list, R.id.device_item_textview, b));
        // The new order reaches Realm after the drag ends, so the test waits for b to reach the
        // front.
        waitUntil("the new order saved", () -> savedOrder().get(0).equals(b));
        assertEquals(a, savedOrder().get(1));
        assertEquals(before.get(2), savedOrder().get(2));
    }
}
