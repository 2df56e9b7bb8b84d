/*
 * Drives the group screens of the main activity through taps and typed text, then checks the
 * outcome in three places: the groups the cloud holds for the signed-in email, the GroupObject
 * rows in the default Realm, and the name tiles on the main screen's device strip. Each test
 * starts from mainWithFans, which registers three owned fans and can create a group through
 * Functions.invoke before sign-in. Saves reach the strip asynchronously, so each test first waits
 * with waitUntil for the strip to change. Then assertGroupEverywhere compares all three stores
 * with one sorted set of expected member names.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.LANROBEX.PlayStore.ModernForms.AppTest;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceShadow;
import com.LANROBEX.PlayStore.ModernForms.Objects.GroupObject;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;

import com.LANROBEX.PlayStore.ModernForms.utils.BitmapUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import io.realm.Realm;
import standin.Cloud;
import standin.FanServer;
import standin.Functions;

/** Groups, made and changed on the app's screens; the cloud, Realm and the main strip agree. */
public class GroupsTest extends AppTest {

    @Test
    public void createsAGroupWithMemberDevices() throws Exception {
        // No preset group here; the new group is built entirely through the edit screen.
        MainActivity main = mainWithFans(null);
        click(main.findViewById(R.id.main_group_button));
        click(main.findViewById(R.id.groups_add_button));
        ((EditText) main.findViewById(R.id.edit_group_name_field)).setText("Upstairs");
        RecyclerView all = main.findViewById(R.id.edit_group_devices_recycler);
        // Members are picked by tapping rows of the editor's device list, matched by the text in
        // device_item_textview3.
        click(item(all, R.id.device_item_textview3, "Bedroom"));
        click(item(all, R.id.device_item_textview3, "Kitchen"));
        click(main.findViewById(R.id.edit_group_save_button));

        // The tile appears only once the save has gone through, so the checks wait for it first.
        waitUntil("the group in the strip", () -> names(main).contains("Upstairs"));
        assertGroupEverywhere(main, "Upstairs", "Bedroom", "Kitchen");
    }

    @Test
    public void renamesAGroupAndChangesItsMembers() throws Exception {
        // The group starts with Bedroom and Kitchen, made through the cloud functions before
        // sign-in.
        MainActivity main = mainWithFans("Upstairs", "Bedroom", "Kitchen");
        click(main.findViewById(R.id.main_group_button));
        click(item(main.findViewById(R.id.groups_device_recyclerview), R.id.device_item_textview, "Upstairs"));
        EditText name = main.findViewById(R.id.edit_group_name_field);
        assertEquals("Upstairs", name.getText().toString());
        name.setText("Downstairs");
        RecyclerView all = main.findViewById(R.id.edit_group_devices_recycler);
        // Tapping Kitchen, already a member, takes it out, and tapping Porch adds it, so the
        // expected members become Bedroom and Porch.
        click(item(all, R.id.device_item_textview3, "Kitchen"));
        click(item(all, R.id.device_item_textview3, "Porch"));
        click(main.findViewById(R.id.edit_group_save_button));

        waitUntil("the renamed group in the strip", () -> names(main).contains("Downstairs"));
        assertGroupEverywhere(main, "Downstairs", "Bedroom", "Porch");
        // The rename must replace the old tile, not leave it beside the new one.
        assertFalse(names(main).contains("Upstairs"));
    }

    @Test
    public void setsTheGroupPhotoPickedFromTheGallery() throws Exception {
        MainActivity main = mainWithFans("Upstairs", "Bedroom");
        // The photo is set from the devices page reached through the settings entry, not from the
        // group editor.
        openSettingsEntry(main, R.id.button2);
        click(item(main.findViewById(R.id.devices_main_recyclerview), R.id.device_item_textview, "Upstairs"));
        click(main.findViewById(R.id.deviceinfo_editphoto_button));
        // The edit-photo button opens a choice dialog; position 1 is clicked, and idling the main
        // looper runs that click so the pick intent gets started.
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(null, 1, 1);   // choose a photo
        shadowOf(Looper.getMainLooper()).idle();

        // The app asks for an image through a chooser intent; the test answers it with the URI of
        // a real PNG in the cache directory.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        File png = new File(main.getCacheDir(), "picked.png");
        // A 300 by 200 solid red bitmap gives the app a decodable image of known size to upload.
        Bitmap picked = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        // The upload sets objectKey on the cloud group; then the stored object must be non-empty,
        // Realm must carry the same key, and a local image file for that key must exist.
        waitUntil("the photo in the cloud", () -> Cloud.get().groupsOf(EMAIL).get(0).objectKey != null);
        Cloud.Group group = Cloud.get().groupsOf(EMAIL).get(0);
        assertTrue(Cloud.get().s3Object(group.bucketKey, group.objectKey).length() > 0);
        waitUntil("the photo in Realm", () -> group.objectKey.equals(Realm.getDefaultInstance()
                .where(GroupObject.class).equalTo("groupId", group.groupId).findFirst().getObjectKey()));
        assertTrue(BitmapUtils.getImageFile(group.objectKey).exists());
        // Finally the group's strip tile shows an image drawable.
        assertNotNull(((ImageView) stripItem(main, "Upstairs").findViewById(R.id.device_item_imageview)).getDrawable());
    }

    @Test
    public void deletesAGroup() throws Exception {
        MainActivity main = mainWithFans("Upstairs", "Bedroom", "Kitchen");
        click(main.findViewById(R.id.main_group_button));
        click(item(main.findViewById(R.id.groups_device_recyclerview), R.id.device_item_textview, "Upstairs"));
        click(main.findViewById(R.id.edit_group_delete_button));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Deleting the group must empty both the cloud's and Realm's groups, while its member fans
        // stay on the strip.
        waitUntil("the group gone from the strip", () -> !names(main).contains("Upstairs"));
        assertEquals(0, Cloud.get().groupsOf(EMAIL).size());
        assertEquals(0, Realm.getDefaultInstance().where(GroupObject.class).findAll().size());
        assertTrue(names(main).containsAll(Arrays.asList("Bedroom", "Kitchen", "Porch")));
    }

    /** The membership rule: a UVC fan and other fans never share a group; the refused fan stays out of the cloud's group. */
    @Test
    public void refusesToMixUvcAndOtherFansInAGroup() throws Exception {
        // A fourth fan, flagged on its server as a UVC fan, is added beside the three from
        // mainWithFans.
        FanServer uvc = ownedFan("AA:BB:CC:00:00:04", EMAIL, "Nursery");
        uvc.set("isUvcFan", true);
        MainActivity main = mainWithFans(null);
        // Each pair holds a strip name and the client id whose DeviceShadow row in Realm is
        // awaited before the editor is opened.
        for (String[] fan : new String[][]{{"Nursery", uvc.getClientId()}, {"Bedroom", "MF_000001"}}) {
            click(stripItem(main, fan[0]));   // selected once: its state is known
            waitUntil(fan[0] + "'s state", () -> Realm.getDefaultInstance().where(DeviceShadow.class)
                    .equalTo("clientId", fan[1]).findFirst() != null);
        }
        click(main.findViewById(R.id.main_group_button));
        click(main.findViewById(R.id.groups_add_button));
        ((EditText) main.findViewById(R.id.edit_group_name_field)).setText("Rest");
        RecyclerView all = main.findViewById(R.id.edit_group_devices_recycler);
        // Bedroom goes in first, so adding Nursery afterwards is the mixing case the dialog
        // refuses.
        click(item(all, R.id.device_item_textview3, "Bedroom"));
        click(item(all, R.id.device_item_textview3, "Nursery"));
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("UVC fan Nursery cannot be added to a group containing non-UVC fans.",
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        // After the dialog is dismissed the same group is still saved, with Kitchen added and
        // Nursery kept out.
        click(refused.getButton(DialogInterface.BUTTON_POSITIVE));
        click(item(all, R.id.device_item_textview3, "Kitchen"));
        click(main.findViewById(R.id.edit_group_save_button));

        waitUntil("the group in the strip", () -> names(main).contains("Rest"));
        assertGroupEverywhere(main, "Rest", "Bedroom", "Kitchen");
    }

    // ------------------------------------------------------------------ helpers

    /** Three fans of the user, and a group made earlier (when name is given); signed in on the main screen. */
    private MainActivity mainWithFans(String group, String... members) throws Exception {
        // The three fans Bedroom, Kitchen and Porch are made on every call; the tests and the wait
        // below count on these names.
        ownedFan("AA:BB:CC:00:00:01", EMAIL, "Bedroom");
        ownedFan("AA:BB:CC:00:00:02", EMAIL, "Kitchen");
        ownedFan("AA:BB:CC:00:00:03", EMAIL, "Porch");
        if (group != null) {
            // windermierCreateGroup replies with JSON carrying the new groupId, which is then used
            // to attach the members.
            String groupId = new JSONObject(Functions.invoke("windermierCreateGroup",
                    new JSONObject().put("email", EMAIL).put("groupName", group).toString())).getString("groupId");
            // Members are sent as a map of client id to device name, built from the cloud's device
            // list filtered by the given names, so a name the user does not own is skipped.
            JSONObject devices = new JSONObject();
            for (Cloud.Device d : Cloud.get().devicesOf(EMAIL)) {
                if (Arrays.asList(members).contains(d.name)) {
                    devices.put(d.clientId, d.name);
                }
            }
            Functions.invoke("windermierAddDeviceToGroup", new JSONObject().put("groupId", groupId).put("devices", devices).toString());
        }
        MainActivity main = signedIn();
        // The helper waits until all three fan names are on the strip, so tests start from a
        // filled strip.
        waitUntil("the devices in the strip", () -> names(main).containsAll(Arrays.asList("Bedroom", "Kitchen", "Porch")));
        return main;
    }

    /** The cloud's group, the Realm group and the strip's group tile name the same members. */
    private static void assertGroupEverywhere(MainActivity main, String name, String... members) {
        // TreeSet makes each comparison ignore order, e.g. members Kitchen, Bedroom give {Bedroom,
        // Kitchen}, however a store lists them.
        TreeSet<String> expected = new TreeSet<>(Arrays.asList(members));
        List<Cloud.Group> groups = Cloud.get().groupsOf(EMAIL);
        // The cloud must hold exactly one group for the user, so index 0 is the one checked.
        assertEquals(1, groups.size());
        assertEquals(name, groups.get(0).name);
        assertEquals(expected, new TreeSet<>(groups.get(0).devices.values()));
        GroupObject group = Realm.getDefaultInstance().where(GroupObject.class).equalTo("groupId", groups.get(0).groupId).findFirst();
        assertNotNull(group);
        assertEquals(name, group.getGroupName());
        TreeSet<String> inRealm = new TreeSet<>();
        for (DeviceObject d : group.getDevices()) {
            inRealm.add(d.getDeviceName());
        }
        assertEquals(expected, inRealm);
        // The group's name must occur once on the strip; a leftover duplicate tile would give 2.
        assertEquals(1, names(main).stream().filter(name::equals).count());
    }

    /**
     * Finds the strip tile whose name text equals the given name.
     */
    private static View stripItem(MainActivity main, String name) {
        return item(main.findViewById(R.id.main_device_recyclerview), R.id.device_item_textview, name);
    }

    /** The names on the main screen's strip of devices and groups. */
    private static List<String> names(MainActivity main) {
        // Reads each tile's name text in the order items returns them; duplicates are kept, which
        // the count in assertGroupEverywhere relies on.
        List<String> names = new ArrayList<>();
        for (View v : items(main.findViewById(R.id.main_device_recyclerview))) {
            names.add(((TextView) v.findViewById(R.id.device_item_textview)).getText().toString());
        }
        return names;
    }
}
