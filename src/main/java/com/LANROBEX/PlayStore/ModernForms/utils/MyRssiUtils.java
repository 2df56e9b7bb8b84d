/*
 * Maps a signal strength string to one of three drawables: below -80 is poor, -80 to -66 is okay,
 * and -65 or above is good. A null or empty string gives poor, and a non-numeric one makes
 * Integer.parseInt throw NumberFormatException.
 */
package com.LANROBEX.PlayStore.ModernForms.utils;

import android.text.TextUtils;

import com.LANROBEX.PlayStore.ModernForms.R;

public class MyRssiUtils {
    public static int getCurrentRssiDrawable(String rssiStr) {
        if (TextUtils.isEmpty(rssiStr)) {
            return R.drawable.rssi_poor;
        }

        int rssiValue = Integer.parseInt(rssiStr);
        if (rssiValue < -80) {//Poor
            return R.drawable.rssi_poor;
        }

        if ((-80 <= rssiValue && rssiValue <= -76) ||
                -75 <= rssiValue && rssiValue <= -66) {
            return R.drawable.rssi_okay;
        }

        if (-65 <= rssiValue) {//Good
            return R.drawable.rssi_good;
        }
        //Default drawable
        return R.drawable.rssi_poor;
    }

}
