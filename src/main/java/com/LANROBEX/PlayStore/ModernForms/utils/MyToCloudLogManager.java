/*
 * Appends timestamped lines to a local debug file, MFDebugLog.txt, whose folder depends on the
 * Android version. saveLogForCloud formats a line and passes it to saveLogToLocalFile, which
 * creates the file if needed before FileUtils.writeStringToFile appends to it. The size cap there
 * can delete the whole log.
 */
package com.LANROBEX.PlayStore.ModernForms.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.LANROBEX.PlayStore.ModernForms.MyApplication;

import java.io.File;

public class MyToCloudLogManager {
    private static MyApplication sContext;
    private static boolean mIsDestroy;
    public static final String logFileName = "MFDebugLog.txt";

    public static void init(MyApplication context) {
        sContext = context;
        SharedPreferences sp = context.getSharedPreferences("WACPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Resets two counters in the WACPreferences store each time init runs.
        editor.putInt("index", 0);
        editor.putInt("logToCloudIndex", 1);
        editor.apply();
    }

    public static void saveLogForCloud(long time, String type, String detail) {
        String split = " --> ";
        // A detail that mentions a response gets an inbound arrow; all others get an outbound one.
        if (detail.contains("response") || detail.contains("Response")) {
            split = " <-- ";
        }

        detail = MyTimeUtils.getCurrentTimeFormat() + " ## " + type + split + detail + "\n";
        saveLogToLocalFile(detail);
    }

    public static synchronized void saveLogToLocalFile(final String data) {
        String logPath = getLogPath();
        if (!TextUtils.isEmpty(logPath)) {
            final File file = new File(logPath);
            File logFile = new File(file, logFileName);
            // Needed because writeStringToFile silently skips missing files.
            if (!logFile.exists()) {
                FileUtils.createNewFile(logPath, logFileName);
            }
            FileUtils.writeStringToFile(logFile, data);
        }
    }

    public static String getLogPath() {
        String path = null;
        // Up to API 28 logs go to an MFDebugLog folder in internal storage; later versions use the
        // app's external files folder, and a null path skips logging.
        if (Build.VERSION.SDK_INT <= 28) {
            path = MyApplication.getContext().getFilesDir().getAbsolutePath() + "/MFDebugLog";
        } else {
            File externalFilesDir = MyApplication.getContext().getExternalFilesDir(null);
            if (externalFilesDir != null) {
                path = externalFilesDir.getAbsolutePath();
            }
        }
        return path;
    }


    public static void setIsDestroy(boolean isDestroy) {
        mIsDestroy = isDestroy;
    }

    public static void deleteLocalFile() {
        File file = new File(getLogPath(), logFileName);
        if (file.isFile() && file.exists()) {
            file.delete();
        }
    }
}
