/*
 * Resolves firmware details by type key: the local file path saved in preferences, the latest
 * cloud version from a GetLatestFWResponse, and the type itself from a dotted device version
 * string. Keys are compared case-insensitively, and an unknown key yields an empty string.
 */
package com.LANROBEX.PlayStore.ModernForms;

import android.text.TextUtils;

import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.GetLatestFWResponse;
import com.LANROBEX.PlayStore.ModernForms.utils.PrefUtils;

import java.io.File;

public class FwUtils {

    public static final String HW_REMOTE_G3_MF_TAG = "02";
    public static final String HW_REMOTE_G3_WAC_TAG = "04";
    public static final String HW_REMOTE_UVC_MF_TAG = "05";
    public static final String HW_REMOTE_UVC_WAC_TAG = "06";
    public final static String FW_TYPE_G2 = "fw_g2";
    public final static String FW_TYPE_G3 = "fw_g3";
    public final static String FW_TYPE_UVC = "fw_uvc";



    /**
     * True only when the stored path names an existing regular file; an unknown type gives an
     * empty path, which is not a file.
     */
    public static boolean isFileByFwType(String fwType){
        String fwFilePathName = FwUtils.getFilePathName(fwType);
        return (new File(fwFilePathName)).isFile();
    }

    /**
     * G2 reads the top-level version, while G3 and UVC read their nested entries, so those nested
     * objects must be non-null for those types.
     */
    public static String getCurrentCloudVer(String fwType, GetLatestFWResponse getLatestFWResponse) {
        String fwVer = "";
        if(fwType.equalsIgnoreCase(FW_TYPE_G2)) {
            fwVer = getLatestFWResponse.getVersion();
        }else if(fwType.equalsIgnoreCase(FW_TYPE_G3)) {
            fwVer = getLatestFWResponse.getGen3fan().getVersion();
        }else if(fwType.equalsIgnoreCase(FW_TYPE_UVC)) {
            fwVer = getLatestFWResponse.getUvcfan().getVersion();
        }
        return fwVer;
    }
    public static String getFilePathName(String fwType) {
        String fwFilePathName = "";
        if(fwType.equalsIgnoreCase(FW_TYPE_G2)) {
            fwFilePathName = PrefUtils.readString("key_g2_fw_file_path");
        }else if(fwType.equalsIgnoreCase(FW_TYPE_G3)) {
            fwFilePathName = PrefUtils.readString("key_g3_fw_file_path");
        }else if(fwType.equalsIgnoreCase(FW_TYPE_UVC)) {
            fwFilePathName = PrefUtils.readString("key_uvc_fw_file_path");
        }
        return fwFilePathName;
    }

    /**
     * Needs at least three dot-separated parts, and the first part picks the type: "02.1.5" gives
     * fw_g3, "01" first gives fw_g2, "04" first gives fw_uvc, and anything else gives an empty
     * string.
     */
    public static String getFwType(String device_ver) {
        String fwType = "";
        if(TextUtils.isEmpty(device_ver) || device_ver.split("\\.").length<3)
            return fwType;
        String vers[] = device_ver.split("\\.");

        if(vers[0].equalsIgnoreCase("01")) {
            fwType = FW_TYPE_G2;
        }if(vers[0].equalsIgnoreCase(HW_REMOTE_G3_MF_TAG)) {
            fwType = FW_TYPE_G3;
        }if(vers[0].equalsIgnoreCase("04")) {
            fwType = FW_TYPE_UVC;
        }
        return fwType;
    }
}
