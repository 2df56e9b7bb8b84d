package com.LANROBEX.PlayStore.ModernForms.utils;

import android.content.Context;
import android.location.LocationManager;

import com.LANROBEX.PlayStore.ModernForms.MyApplication;

/**
 * BLE scans find nothing while the phone's location service is off.
 */
public class GPSPermissionUtils {

    /**
     * True when location is switched on, by GPS or by network.
     */
    public static boolean checkGPSpermission() {
        LocationManager locationManager = (LocationManager) MyApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
