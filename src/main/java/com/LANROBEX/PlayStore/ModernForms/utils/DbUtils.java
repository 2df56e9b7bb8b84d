/*
 * Writes server data into the default Realm. The group and device savers mirror the server lists:
 * they upsert each item with a ControllerObject keyed by the same id, then delete stored items the
 * server no longer reports. The shadow helpers pull the state out of a device shadow, upsert it as
 * a DeviceShadow, and announce the change with a local broadcast.
 */
package com.LANROBEX.PlayStore.ModernForms.utils;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.GetDevicesResponse;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.UpdateGroupResponse;
import com.LANROBEX.PlayStore.ModernForms.MyApplication;
import com.LANROBEX.PlayStore.ModernForms.Objects.ControllerObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceShadow;
import com.LANROBEX.PlayStore.ModernForms.Objects.GroupObject;
import com.google.gson.Gson;

import io.realm.Realm;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DbUtils {

    private static final String TAG = "DbUtils";


    public static void saveGroupsAndDeviceToDb(JSONObject jsonObject) {
        Realm realm = Realm.getDefaultInstance();
        Gson gson = new Gson();
        if (!realm.isInTransaction())
            realm.beginTransaction();

        try {

            // Each group still present in the response is removed from this snapshot, so what
            // remains at the end is stale.
            ArrayList<GroupObject> previousGroupList = new ArrayList<>(realm.where(GroupObject.class).findAll());

            JSONArray groupsJsonArray = jsonObject.optJSONArray("groupsInfo");
            // A missing or empty groupsInfo leaves the snapshot whole, so every stored group is
            // deleted below.
            if (groupsJsonArray != null && groupsJsonArray.length() > 0) {

                for (int i = 0; i < groupsJsonArray.length(); i++) {
                    JSONObject groupJsonObject = groupsJsonArray.getJSONObject(i);
                    GroupObject group = gson.fromJson(groupJsonObject.toString(), GroupObject.class);
                    GroupObject existingGroup = realm.where(GroupObject.class).equalTo("groupId", group.getGroupId()).findFirst();
                    // The controller entry uses the group id as its own id and holds no device;
                    // the deletion loop finds it again by that id.
                    ControllerObject controllerObject1 = new ControllerObject(group.getGroupId(), null, group, false);

                    if (existingGroup != null) previousGroupList.remove(existingGroup);

                    realm.copyToRealmOrUpdate(group);
                    realm.copyToRealmOrUpdate(controllerObject1);

                }
            }

            // groups no longer reported are removed together with their controller objects
            for (GroupObject toDeleteGroup : previousGroupList) {
                // A group without a controller entry is still removed.
                ControllerObject toDeleteControllerObject = realm.where(ControllerObject.class).equalTo("id", toDeleteGroup.getGroupId()).findFirst();
                if (toDeleteControllerObject != null) toDeleteControllerObject.deleteFromRealm();
                toDeleteGroup.deleteFromRealm();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The commit sits outside the try, so writes made before a caught exception are still
        // committed.
        if (realm.isInTransaction()) realm.commitTransaction();
        realm.close();
    }

    public static void saveGroupInfo(String groupId, String groupName, UpdateGroupResponse responseResult) {
        Realm realm = Realm.getDefaultInstance();
        // An unknown groupId changes nothing, and the instance is simply closed.
        GroupObject group = realm.where(GroupObject.class).equalTo("groupId", groupId).findFirst();

        if (group != null) {
            if (!realm.isInTransaction()) {
                realm.beginTransaction();
            }

            // Empty values keep the stored name and keys instead of blanking them.
            if (!TextUtils.isEmpty(groupName)) {
                group.setGroupName(groupName);
            }

            if (!TextUtils.isEmpty(responseResult.getObjectKey())) {
                group.setObjectKey(responseResult.getObjectKey());
            }

            if (!TextUtils.isEmpty(responseResult.getBucketKey())) {
                group.setBucketKey(responseResult.getBucketKey());
            }

            realm.copyToRealmOrUpdate(group);
            realm.commitTransaction();
        }
        realm.close();

    }

    public static void saveDevicesList(GetDevicesResponse responseResult) {
        Realm realm = Realm.getDefaultInstance();
        try {
            if (!realm.isInTransaction()) {
                realm.beginTransaction();
            }

            // Devices still reported are removed from this snapshot, leaving only candidates for
            // deletion.
            ArrayList<DeviceObject> previousList = new ArrayList<>(realm.where(DeviceObject.class).findAll());
            Log.d("allPrevious Result:", Integer.toString(previousList.size()));


            for (DeviceObject deviceObject : responseResult.getItems()) {
                DeviceObject existingDeviceObject = realm.where(DeviceObject.class).equalTo("clientId", deviceObject.realmGet$clientId()).findFirst();
                DeviceObject device = new DeviceObject(deviceObject.realmGet$clientId(), deviceObject.realmGet$deviceName(), deviceObject.realmGet$email(), deviceObject.realmGet$enabled(), deviceObject.realmGet$federatedIdentity(), deviceObject.realmGet$shared(),
                        deviceObject.realmGet$bucketKey(), deviceObject.realmGet$objectKey());

                // The controller entry takes the device's clientId as its id, holds no group, and
                // has its local-device flag set to false.
                ControllerObject controllerObject = new ControllerObject(device.realmGet$clientId(), device, null, false);

                if (existingDeviceObject != null) previousList.remove(existingDeviceObject);

                realm.copyToRealmOrUpdate(device);
                realm.copyToRealmOrUpdate(controllerObject);


            }

            // devices no longer reported are removed unless they are local devices
            for (DeviceObject toDeleteDevice : previousList) {
                DeviceObject copyDeviceObject = realm.copyFromRealm(toDeleteDevice);
                ControllerObject toDeleteControllerObject = realm.where(ControllerObject.class).equalTo("id", copyDeviceObject.realmGet$clientId()).findFirst();
                // Devices flagged as local, and devices without a controller entry, are kept even
                // when the server omits them.
                if (toDeleteControllerObject != null && !realm.copyFromRealm(toDeleteControllerObject).getIsLocalDevice()) {
                    toDeleteControllerObject.deleteFromRealm();
                    toDeleteDevice.deleteFromRealm();
                }
            }

            if (realm.isInTransaction()) realm.commitTransaction();
        } catch (RuntimeException ex) {
            // On any runtime failure the whole batch is rolled back and the exception rethrown.
            if (realm.isInTransaction()) realm.cancelTransaction();
            throw ex;
        } finally {
            realm.close();
        }


    }

    public static JSONObject getReportedJsonFromShadow(String clientId, JSONObject shadow) {
        JSONObject reportedJsonObject = null;
        try {
            JSONObject stateJsonObject = shadow.optJSONObject("state");
            // Prefers state.reported and falls back to state.desired; a shadow lacking state, or
            // both objects, prints the exception and returns null.
            reportedJsonObject = stateJsonObject.has("reported") ? stateJsonObject.optJSONObject("reported") : stateJsonObject.optJSONObject("desired");
            // The caller's clientId is added only when the state carries none; an existing value
            // is kept.
            if (!reportedJsonObject.has("clientId"))
                reportedJsonObject.put("clientId", clientId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return reportedJsonObject;
    }

    public static void saveShadowReported(JSONObject reportedJsonObject) {

        Realm realm = Realm.getDefaultInstance();

        try {
            Log.d(TAG, "updateObjectWithShadow: shadow reported json=" + reportedJsonObject.toString());

            if (!realm.isInTransaction())
                realm.beginTransaction();

            // Creates a DeviceShadow or updates the stored one with the same primary key, setting
            // only the fields present in the JSON.
            realm.createOrUpdateObjectFromJson(DeviceShadow.class, reportedJsonObject.toString());
            realm.commitTransaction();

            //LocalBroadcast
            Intent intent = new Intent("com.LANROBEX.PlayStore.ModernForms.TheShadowHasBeenUpdated");
            // The broadcast goes out only after a successful commit; on failure the transaction is
            // cancelled and nothing is sent.
            LocalBroadcastManager.getInstance(MyApplication.getContext()).sendBroadcast(intent);

        } catch (Exception ex) {
            if (realm.isInTransaction()) realm.cancelTransaction();
            ex.printStackTrace();
        } finally {
            realm.close();
        }

    }

}
