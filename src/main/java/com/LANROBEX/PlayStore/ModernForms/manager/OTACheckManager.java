/*
 * Decides when and whether a device needs a firmware update, and starts local uploads. Device
 * version strings have three dot-separated parts. The first part picks which cloud version saved
 * in preferences applies (01, 02 or 04), and the two versions are compared part by part.
 * isTimeNeedCheck limits checks to once a day per MAC address by storing the check time.
 * processLocalOTA cancels any unfinished previous UploadTask before starting a new one.
 */
package com.LANROBEX.PlayStore.ModernForms.manager;

import android.util.Log;

import com.LANROBEX.PlayStore.ModernForms.FwUtils;
import com.LANROBEX.PlayStore.ModernForms.UploadTask;
import com.LANROBEX.PlayStore.ModernForms.utils.MyToCloudLogManager;
import com.LANROBEX.PlayStore.ModernForms.utils.OTATimeCheckPrefUtils;
import com.LANROBEX.PlayStore.ModernForms.utils.PrefUtils;

public class OTACheckManager {
    private static volatile OTACheckManager INSTANCE;

    /**
     * Private, so getInstance is the only way to obtain one.
     */
    private OTACheckManager() {
    }

    public static OTACheckManager getInstance() {
        if (INSTANCE == null) {
            synchronized (OTACheckManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new OTACheckManager();
                }
            }
        }
        return INSTANCE;
    }


    private static final String TAG = "OTATipManager";

    /**
     * 每 24 小时检查一次更新
     */
    public boolean isTimeNeedCheck(String macAddress) {
        // The last check time is stored per MAC address.
        long preTime = OTATimeCheckPrefUtils.readLong(macAddress);
        long currentTime = System.currentTimeMillis();
        // 24 * 3600 * 1000 = 86,400,000 ms, which fits in int before widening to long.
        long ONE_DAY = 24 * 3600 * 1000;
        // Example: a check 25 hours ago gives a gap of 90,000,000 ms, so the check is due and the
        // current time is stored; a second call right after returns false.
        boolean isCheck = currentTime - preTime >= ONE_DAY;
        if (isCheck) {//记录当前的时间
            OTATimeCheckPrefUtils.writeLong(macAddress, System.currentTimeMillis());
        }
        Log.d(TAG, "isTimeNeedCheck: " + isCheck);
        MyToCloudLogManager.saveLogForCloud(0, "isTimeNeedCheck for ota in home page", "preTime =" + preTime + ", currentTimeMillis =" + currentTime + ", isTimeNeedCheck=" + isCheck);
        return isCheck;
    }

    /**
     * Only the first part is read; prefixes other than 01, 02 and 04 give an empty string.
     */
    public String getCloudLatestFwVersion(String[] deviceVersionInfo) {

        String cloudVersion = "";
        //g2
        if ("01".equalsIgnoreCase(deviceVersionInfo[0])) {
            cloudVersion = PrefUtils.readString("key_g2_fw_name");
        } else if ("02".equalsIgnoreCase(deviceVersionInfo[0])) {

            //g3
            cloudVersion = PrefUtils.readString("key_g3_fw_name");
        } else if ("04".equalsIgnoreCase(deviceVersionInfo[0])) {
            cloudVersion = PrefUtils.readString("key_uvc_fw_name");
        }
        return cloudVersion;
    }

    public boolean isNeedOTAFromVer(String[] deviceVersionInfo, String[] deviceCloudVersionInfo) {
        String[] deviceVersionInfo1 = deviceVersionInfo;
        String[] deviceCloudVersionInfo1 = deviceCloudVersionInfo;
        boolean needOta = false;
        // Precondition: both arrays have at least three parts, each part parses as an int, and the
        // third has at least four characters; otherwise the exception reaches the caller.
        int deviceVer1 = Integer.parseInt(deviceVersionInfo1[0]);//.mid
        int deviceVer2 = Integer.parseInt(deviceVersionInfo1[1]);//.min

        // Only the first four characters of the revision count, so 0012ab is read as 12.
        int deviceVer3 = Integer.parseInt(deviceVersionInfo1[2].substring(0, 4));//.rev，不要后面的branch id

        int cloudVer1 = Integer.parseInt(deviceCloudVersionInfo1[0]);//.mid
        int cloudVer2 = Integer.parseInt(deviceCloudVersionInfo1[1]);//.min
        int cloudVer3 = Integer.parseInt(deviceCloudVersionInfo1[2].substring(0, 4));//.rev，不要后面的branch id

        // The first part that differs decides. Example: device 1.2.0011 against cloud 1.2.0012
        // needs OTA, while cloud 1.1.0099 does not, since its second part is smaller.
        if (cloudVer1 > deviceVer1) {
            needOta = true;
        } else if (cloudVer1 == deviceVer1 && cloudVer2 > deviceVer2) {
            needOta = true;
        } else if (cloudVer1 == deviceVer1 && cloudVer2 == deviceVer2 && cloudVer3 > deviceVer3) {
            needOta = true;
        }

        return needOta;
    }

    public void processLocalOTA(UploadTask.UploadTaskCompletion uploadTaskCompletion, UploadTask.UploadProgressCompletion uploadProgressCompletion, String name, String localPath) {
        // Any previous task not yet cancelled is cancelled and dropped before the new one starts.
        if (mUploadTask != null && !mUploadTask.isCancelled()) {
            mUploadTask.cancel(true);
            mUploadTask = null;
        }
        mUploadTask = new UploadTask(uploadTaskCompletion, uploadProgressCompletion);
        Log.d(TAG, "processLocalOTA: filePathName =" + FwUtils.getFilePathName(localPath) + ",ip=" + name);
        // The task gets the file path name from FwUtils and the name argument, which the log shows
        // as the device ip.
        mUploadTask.execute(FwUtils.getFilePathName(localPath), name);
    }

    private UploadTask mUploadTask;

    /**
     * Decides only whether local OTA is supported, not whether the cloud version is newer. Any
     * exception, such as a revision shorter than four characters, returns false.
     */
    public boolean isNeedLocalOTA(String deviceVersionName) {
        try {
            String[] cloudFWInfo = getCloudFwSplit(deviceVersionName);
            String[] deviceVersionInfo = deviceVersionName.split("\\.");
            // The cloud version must have three parts even for the 01 branch.
            if (cloudFWInfo.length != 3) {
                return false;
            }

            // 01 devices are judged by their own revision; 02 and 04 are judged by the cloud
            // firmware's prefix.
            if ("01".equalsIgnoreCase(deviceVersionInfo[0])) {
                //g2 with faster
                int deviceVer3 = Integer.parseInt(deviceVersionInfo[2].substring(0, 4));
                if (deviceVer3 >= 27) {//only ota for above fw 0.9.27, support faster method
                    //support local ota 0.9.27+
                    return true;
                }
            }
            if ("02".equalsIgnoreCase(cloudFWInfo[0])) {
                int cloudVer3 = Integer.parseInt(cloudFWInfo[2].substring(0, 4));
                if (cloudVer3 >= 12) {
                    //support local ota fw 0.2.0012+
                    Log.d(TAG, "isNeedLocalOTA: is a G3 firmware,cloud firmware >=12,need local ota");
                    return true;
                }
            } else if ("04".equalsIgnoreCase(cloudFWInfo[0])) {
                //support local ota
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public String[] getCloudFwSplit(String deviceVersionName) {
        String[] deviceVersionInfo = deviceVersionName.split("\\.");
        String cloudVersion = getCloudLatestFwVersion(deviceVersionInfo);
        return cloudVersion.split("\\.");
    }

    public boolean isNeedOTAByVer(String deviceVersionName) {
        String[] deviceVersionInfo = deviceVersionName.split("\\.");
        String cloudVersion = getCloudLatestFwVersion(deviceVersionInfo);
        String[] cloudVerInfo = cloudVersion.split("\\.");
        // A missing cloud version is an empty string, which splits into one part, so the method
        // returns false without comparing.
        if (cloudVerInfo.length != 3) {
            return false;
        }
        return isNeedOTAFromVer(deviceVersionInfo, cloudVerInfo);
    }
}
