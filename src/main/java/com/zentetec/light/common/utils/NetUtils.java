/*
 * Both methods read system services through BaseApplication.getContext(), so they depend on the
 * application's onCreate having run.
 */
package com.zentetec.light.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zentetec.light.common.BaseApplication;

/**
 * Network state read through the application context.
 */
public class NetUtils {

    /**
     * The SSID of the current Wi-Fi without the quotes Android puts around it; "" when there is
     * none.
     */
    public static String getCurrentSsid() {
        WifiManager wifiManager = (WifiManager) BaseApplication.getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "";
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        // An SSID that cannot be read comes back as WifiManager.UNKNOWN_SSID and is treated like
        // having no Wi-Fi.
        if (info == null || info.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
            return "";
        }
        // For example, the SSID MyNet wrapped in quotes comes back as MyNet.
        return info.getSSID().replace("\"", "");
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) BaseApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // True only when there is an active network and it reports being connected; a network that
        // is still connecting counts as unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }
}
