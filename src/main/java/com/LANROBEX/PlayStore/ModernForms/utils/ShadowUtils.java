/*
 * Looks up stored device records in the default Realm and classifies device data given as a Realm
 * object or as JSON. Each lookup opens and closes a Realm and returns an empty string when nothing
 * is found. The checks combine the FwUtils firmware type, the UVC flag and the brand field.
 */
package com.LANROBEX.PlayStore.ModernForms.utils;

import android.text.TextUtils;

import com.LANROBEX.PlayStore.ModernForms.FwUtils;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceShadow;

import io.realm.Realm;

import org.json.JSONObject;

public class ShadowUtils {

    public static String getDeviceIp(String deviceId) {
        Realm realm = Realm.getDefaultInstance();
        DeviceShadow deviceObject = realm.where(DeviceShadow.class).equalTo("clientId", deviceId).findFirst();
        if (deviceObject != null) {
            // The record is copied out before the Realm closes, because a managed object cannot be
            // read once its Realm is closed.
            deviceObject = realm.copyFromRealm(deviceObject);
            realm.close();
            return deviceObject.getLocalIP();
        }
        realm.close();
        return "";
    }

    public static String getDeviceName(String deviceId) {
        Realm realm = Realm.getDefaultInstance();
        DeviceObject deviceObject = realm.where(DeviceObject.class).equalTo("clientId", deviceId).findFirst();
        // The name is read while the Realm is still open. A null name and an empty name both end
        // up as an empty string.
        String deviceName = deviceObject != null ? deviceObject.getDeviceName() : null;
        realm.close();
        if (!TextUtils.isEmpty(deviceName)) {
            return deviceName;
        } else {
            return "";
        }
    }

    public static boolean isMFfans(JSONObject deviceShadow) {
        if (TextUtils.isEmpty(deviceShadow.optString("clientId"))) {
            return false;
        }
        FwUtils.getFwType(deviceShadow.optString("firmwareVersion"));
        // Only an explicit brand of 2 gives false. A missing brand or any other value gives true.
        if (deviceShadow.has("brand") && deviceShadow.optInt("brand") == 2) {
            return false;
        } else {
            return true;
        }
    }

    public static String getCurrentChip(String deviceId) {
        if (!TextUtils.isEmpty(deviceId)) {
            // Colons are dropped and the last six characters kept, so AA:BB:CC:DD:EE:FF gives
            // DDEEFF. Six or fewer characters give an empty string.
            String chip = deviceId.replace(":", "");
            if (chip.length() > 6) {
                return chip.substring(chip.length() - 6);
            }
        }
        return "";
    }

    /**
     * 是否是g3的普通风扇
     */
    public static boolean isG3Fan(DeviceShadow deviceShadow) {
        if (deviceShadow != null) {
            // Requires a firmware version with at least three dot-separated parts before FwUtils
            // is asked for its type.
            if (!TextUtils.isEmpty(deviceShadow.realmGet$firmwareVersion()) && deviceShadow.realmGet$firmwareVersion().split("\\.").length >= 3) {
                String fwType = FwUtils.getFwType(deviceShadow.realmGet$firmwareVersion());
                if (fwType.equals(FwUtils.FW_TYPE_G3) && !deviceShadow.realmGet$isUvcFan()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 是否是g3的普通风扇
     */
    public static boolean isG3FanByJson(JSONObject deviceShadow) {
        String firmwareVersion = deviceShadow.optString("firmwareVersion");
        // A missing isUvcFan field counts as false, so such a device can still pass as a G3 fan.
        boolean isUvcFan = deviceShadow.optBoolean("isUvcFan", false);
        if (deviceShadow != null) {
            if (!TextUtils.isEmpty(firmwareVersion) && firmwareVersion.split("\\.").length >= 3) {
                String fwType = FwUtils.getFwType(firmwareVersion);
                if (fwType.equals(FwUtils.FW_TYPE_G3) && !isUvcFan) {
                    return true;
                }
            }
        }
        return false;
    }

}
