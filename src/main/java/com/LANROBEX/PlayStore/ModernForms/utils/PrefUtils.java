/*
 * Stores app settings in a private SharedPreferences file named by MODERN_FORMS_CONFIG. String
 * constants name the keys for firmware upgrade data, in-app update timing, sale switches and
 * linked account details. The accessors match OTATimeCheckPrefUtils but act on this separate file,
 * so removeAll here leaves the OTA file intact. Writes go through apply, so memory updates at once
 * while the disk write happens later.
 */
package com.LANROBEX.PlayStore.ModernForms.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.LANROBEX.PlayStore.ModernForms.MyApplication;

/**
 * SharedPreferences文件存储
 */

public class PrefUtils {

    /**
     * The G2, G3 and UVC groups each pair a name key with a cloud version key and a file path key.
     */
    public static final String KEY_G2_FW_NAME = "key_g2_fw_name";
    public static final String KEY_G2_FW_CLOUD_VER = "key_g2_fw_cloud_ver";
    public static final String KEY_G2_FW_FILE_PATH = "key_g2_fw_file_path";

    public static final String KEY_G3_FW_NAME = "key_g3_fw_name";
    public static final String KEY_G3_FW_CLOUD_VER = "key_g3_fw_cloud_ver";
    public static final String KEY_G3_FW_FILE_PATH = "key_g3_fw_file_path";

    //uvc在线升级
    public static final String KEY_UVC_FW_NAME = "key_uvc_fw_name";
    public static final String KEY_UVC_FW_CLOUD_VER = "key_uvc_fw_cloud_ver";
    public static final String KEY_UVC_FW_FILE_PATH = "key_uvc_fw_file_path";

    //本地bin升级
    public static final String KEY_G3_REMOTE_FW_VER = "key_g3_remote_fw_ver";
    public static final String KEY_G3_REMOTE_FILE_PATH = "key_g3_remote_file_path";

    //本地uvcbin升级
    public static final String KEY_UVC_REMOTE_FW_VER = "key_uvc_remote_fw_ver";
    public static final String KEY_UVC_REMOTE_FILE_PATH = "key_uvc_remote_file_path";

    public static final String KEY_UVC_TIP_NOT_ASK = "key_uvc_tip_not_ask";

    public static final String KEY_SWITCH_IN_APP_UPDATE = "key_switch_in_app_update";
    public static final String KEY_IN_APP_UPDATE_PRE_TIME = "key_in_app_update_pre_time";

    public static final String KEY_SWITCH_IN_APP_CLOSE_TIME = "key_switch_in_app_close_time";
    public static final String KEY_SALE_SWITCH_STATUS = "key_sale_switch_status";
    public static final String KEY_USER_SALE_RIGHT = "key_user_sale_right";
    public static final String KEY_FACEBOOK_BIND_EMAIL = "key_facebook_bind_email";
    public static final String KEY_FACEBOOK_NAME = "key_facebook_name";
    /**
     * Unlike the others, this holds a %s placeholder, so it is a pattern to fill in, for example
     * with String.format, before it is used as a key.
     */
    public static final String KEY_EMAIL_TIMEZONE_FORMAT = "KEY_%s_TIMEZONE_FORMAT";

    public static final String MODERN_FORMS_CONFIG = "modern_forms_config";


    public static String readString(String name) {
        // A missing key yields an empty string. Reading a key that was written as another type
        // makes SharedPreferences throw ClassCastException.
        return getSharedPreferences().getString(name, "");
    }

    public static String readString(String name, String def) {
        return getSharedPreferences().getString(name, def);
    }

    public static void writeString(String name, String value) {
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
        // Missing int and long keys read as 0 unless a default is passed, and readLong has no
        // overload that takes a default.
        return getSharedPreferences().getInt(name, 0);
    }

    public static int readInt(String name, int def) {
        return getSharedPreferences().getInt(name, def);
    }

    public static void writeInt(String name, int value) {
        getSharedPreferences().edit().putInt(name, value).apply();
    }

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
        // The file is fetched on every call through the application context, which must be
        // available by then.
        return MyApplication.getContext().getSharedPreferences(MODERN_FORMS_CONFIG, Context.MODE_PRIVATE);
    }

}
