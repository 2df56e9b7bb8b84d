package com.zentetec.light.common.utils;

import android.util.Log;

/**
 * Log wrapper with one tag for the app's debug and error messages.
 */
public class LogUtil {

    private static final String TAG = "LogUtil";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
