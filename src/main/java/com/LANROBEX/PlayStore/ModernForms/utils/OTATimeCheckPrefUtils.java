/*
 * Reads and writes typed values in a private SharedPreferences file named by
 * MODERN_FORMS_OTA_TIME. This file is separate from the PrefUtils file, so removeAll here clears
 * only these entries. Every method fetches the preferences through the application context, which
 * must be set before any call.
 */
package com.LANROBEX.PlayStore.ModernForms.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.LANROBEX.PlayStore.ModernForms.MyApplication;

/**
 * For checking OTA time
 */
public class OTATimeCheckPrefUtils {

    public static final String MODERN_FORMS_OTA_TIME = "modern_forms_ota_time";

    public static String readString(String name) {
        // A missing key yields an empty string. A key stored under another type makes getString
        // throw ClassCastException.
        return getSharedPreferences().getString(name, "");
    }

    public static String readString(String name, String def) {
        return getSharedPreferences().getString(name, def);
    }

    public static void writeString(String name, String value) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // sees the new value, but a crash may lose it.
        getSharedPreferences().edit().putString(name, value).apply();
    }

    public static boolean readBoolean(String name) {
        return getSharedPreferences().getBoolean(name, false);
    }


    public static boolean readBoolean(String name, boolean def) {
        return getSharedPreferences().getBoolean(name, def);
    }

    public static void writeBoolean(String name, boolean value) {
        getSharedPreferences().edit().putBoolean(name, value).apply();
    }

    public static int readInt(String name) {
        return getSharedPreferences().getInt(name, 0);
    }

    public static int readInt(String name, int def) {
        return getSharedPreferences().getInt(name, def);
    }

    public static void writeInt(String name, int value) {
        getSharedPreferences().edit().putInt(name, value).apply();
    }

    /**
     * No overload takes a default, and a missing key returns 0.
     */
    public static long readLong(String name) {
        return getSharedPreferences().getLong(name, 0);
    }

    public static void writeLong(String name, long value) {
        getSharedPreferences().edit().putLong(name, value).apply();
    }

    public static void remove(String name) {
        getSharedPreferences().edit().remove(name).apply();
    }

    public static void removeAll() {
        getSharedPreferences().edit().clear().apply();
    }

    public static SharedPreferences getSharedPreferences() {
        return MyApplication.getContext().getSharedPreferences(MODERN_FORMS_OTA_TIME, Context.MODE_PRIVATE);
    }
}
