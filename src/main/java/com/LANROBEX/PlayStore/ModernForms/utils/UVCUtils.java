/*
 * Reports whether a device shadow carries the UVC fan flag, treating a null shadow as false.
 */
package com.LANROBEX.PlayStore.ModernForms.utils;

import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceShadow;

public class UVCUtils {

    /**
     * 是否是UVC设备（g系）
     */
    public static boolean isGdevice(DeviceShadow deviceObject) {
        if (deviceObject != null) {
            return deviceObject.realmGet$isUvcFan();
        } else {
            return false;
        }
    }

}
