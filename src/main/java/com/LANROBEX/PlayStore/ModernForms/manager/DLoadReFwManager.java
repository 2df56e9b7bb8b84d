/*
 * Downloads remote-control firmware binaries listed in a latest-firmware response into a Remote
 * folder under the app cache. downBleRemoteBin walks the G3 and UVC remote lists, keeps entries
 * whose hardware version tag matches, and hands each to downloadRemoteByVer. That method fetches
 * asynchronously only when the cloud version differs from the saved one or the file is missing. On
 * success the file is overwritten and its version and path are stored in preferences. Failures
 * re-enter downloadRemoteByVer, limited by per-tag counts in rcFailCounts, which downBleRemoteBin
 * resets at the start of each run.
 */
package com.LANROBEX.PlayStore.ModernForms.manager;

import android.text.TextUtils;
import android.util.Log;

import com.LANROBEX.PlayStore.ModernForms.FwUtils;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.GetLatestFWResponse;
import com.LANROBEX.PlayStore.ModernForms.MyApplication;
import com.LANROBEX.PlayStore.ModernForms.ble.util.MFBleLog;
import com.LANROBEX.PlayStore.ModernForms.ble.web.TelinkHttpClient;
import com.LANROBEX.PlayStore.ModernForms.utils.PrefUtils;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 远程的
 */
public class DLoadReFwManager {
    /**
     * Double-checked locking: volatile makes the instance built inside the synchronized block
     * visible to threads that read it without taking the lock.
     */
    private static volatile DLoadReFwManager INSTANCE;

    public static DLoadReFwManager getInstance() {
        if (INSTANCE == null) {
            synchronized (DLoadReFwManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new DLoadReFwManager();
                }
            }
        }
        return INSTANCE;
    }

    private static final String TAG = "DLoadReFwManager";

    /**
     * 保存 g3 remote 以及 uvc remote 文件的路径
     */
    public void downBleRemoteBin(GetLatestFWResponse latestFWResponse) {
        // Resetting the counters gives each tag a fresh retry budget for this run; a count left
        // over from an earlier run would otherwise use up its one retry.
        rcFailCounts.clear();

        File dir = new File(MyApplication.getContext().getCacheDir().getPath() + File.separator + "Remote");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Fixed file names mean each new download replaces the previous binary for that remote
        // type.
        File g3RcBin = new File(dir, "BleRemote.bin");
        File uvcRcBin = new File(dir, "UVC_MF_Remote.bin");

        List<GetLatestFWResponse.Gen3fanBean.G3RemoteBean> remoteInfo = latestFWResponse.getGen3fan().getRemotes();
        if (remoteInfo != null && remoteInfo.size() > 0) {
            for (GetLatestFWResponse.Gen3fanBean.G3RemoteBean info : remoteInfo) {
                String g3RemoteHWVer = info.getHardwareVersion();
                // split takes a regex, so the dot is escaped. A hardware version such as X.Y gives
                // two parts, and only the first, the tag, is compared; entries with any other
                // number of parts are skipped.
                String[] g3RemoteInfo = g3RemoteHWVer.split("\\.");
                if (g3RemoteInfo.length != 2) {
                    continue;
                }

                // The saved firmware version is read for each matching entry and passed down, so
                // downloadRemoteByVer can compare it with the cloud version.
                if (g3RemoteInfo[0].equalsIgnoreCase(FwUtils.HW_REMOTE_G3_MF_TAG)) {
                    String rcFwVersion = PrefUtils.readString("key_g3_remote_fw_ver");
                    downloadRemoteByVer(info.getUrl(),
                            info.getFirmwareVersion(), rcFwVersion, g3RcBin, FwUtils.HW_REMOTE_G3_MF_TAG);
                }
            }
        }
        // Same filter as the G3 loop, but against the UVC tag, the UVC preference key and the UVC
        // file.
        List<GetLatestFWResponse.UvcfanBean.UVCRemotesBean> uvcInfo = latestFWResponse.getUvcfan().getRemotes();
        if (uvcInfo != null && uvcInfo.size() > 0) {
            for (GetLatestFWResponse.UvcfanBean.UVCRemotesBean info : uvcInfo) {
                String uvcRemoteHWVer = info.getHardwareVersion();
                String[] uvcRemoteInfo = uvcRemoteHWVer.split("\\.");
                if (uvcRemoteInfo.length != 2) {
                    continue;
                }

                if (uvcRemoteInfo[0].equalsIgnoreCase(FwUtils.HW_REMOTE_UVC_MF_TAG)) {
                    String rcFwVersion = PrefUtils.readString("key_uvc_remote_fw_ver");
                    downloadRemoteByVer(info.getUrl(),
                            info.getFirmwareVersion(), rcFwVersion, uvcRcBin, FwUtils.HW_REMOTE_UVC_MF_TAG);
                }
            }
        }
    }

    /**
     * Failure counts keyed by hardware tag, so entries sharing a tag share one count; it is
     * updated from the download callbacks and cleared in downBleRemoteBin.
     */
    private final Map<String, Integer> rcFailCounts = new ConcurrentHashMap<>();

    private boolean retryRemoteDownload(String hwRemoteTag) {
        // merge stores 1 or adds 1 and returns the new count. The first failure gives 1 < 2, so
        // one retry happens; the second gives 2 and stops. A success removes the key.
        return rcFailCounts.merge(hwRemoteTag, 1, Integer::sum) < 2;
    }

    private void downloadRemoteByVer(String url, String rcCloudFWVer, String rcLocalFwVer, File targetSaveFile, String hwRemoteTag) {
        Log.d(TAG, "onCompletion: remote saved version=" + rcLocalFwVer + ", cloud version=" + rcCloudFWVer);


        if (!url.contains("://")) {
            url = String.format("https://%s", url);
        }

        // The anonymous callback needs an effectively final copy because url is reassigned above;
        // retries pass this already-prefixed value.
        final String finalUrl = url;
        Log.d(TAG, "downloadRemoteByVer: remote url=" + finalUrl);
        // An empty cloud version skips the download entirely, so nothing is fetched without a
        // version to record.
        if (!TextUtils.isEmpty(rcCloudFWVer)) {
            //版本号不一致或者文件不存在的时候进行下载
            if (!rcCloudFWVer.equals(rcLocalFwVer) || !targetSaveFile.exists()) { //云端的不为空
                Log.d(TAG, "onCompletion: will download ble fw");
                try {
                    // The result comes back in the Callback below, so this method returns before
                    // the file is written. Retries pass the original saved version, so they repeat
                    // the same version check.
                    TelinkHttpClient.getInstance().downloadFile(url, hwRemoteTag, new Callback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            // Network failure: retry once per tag, then give up without further
                            // notice.
                            if (retryRemoteDownload(hwRemoteTag)) {
                                downloadRemoteByVer(finalUrl, rcCloudFWVer, rcLocalFwVer, targetSaveFile, hwRemoteTag);
                            }
                        }

                        @Override
                        public void onResponse(Response response) {
                            if (response.isSuccessful()) {
                                // The whole body is read into memory before the old file is
                                // touched, so a read error leaves the previous binary in place.
                                byte[] bytes = new byte[0];
                                try {
                                    bytes = response.body().bytes();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    if (retryRemoteDownload(hwRemoteTag)) {
                                        downloadRemoteByVer(finalUrl, rcCloudFWVer, rcLocalFwVer, targetSaveFile, hwRemoteTag);
                                    }
                                    return;
                                }

                                // Delete then recreate so the write starts from an empty file. A
                                // createNewFile failure is only printed; the FileOutputStream
                                // below still tries to create the file.
                                if (targetSaveFile.exists()) {
                                    targetSaveFile.delete();
                                }

                                Log.d(TAG, "onResponse: rcBinfile is not exists..");
                                try {
                                    //noinspection ResultOfMethodCallIgnored
                                    targetSaveFile.createNewFile();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                FileOutputStream fos = null;

                                try {
                                    Log.d(TAG, "onResponse: DownloadBin#Total------>" + response.body().contentLength());
                                    fos = new FileOutputStream(targetSaveFile);
                                    fos.write(bytes);
                                    fos.flush();
                                    // Version and path are recorded only after write and flush
                                    // succeed, so a write that throws leaves the earlier
                                    // preference values unchanged.
                                    if (hwRemoteTag.equalsIgnoreCase(FwUtils.HW_REMOTE_G3_MF_TAG)) {
                                        PrefUtils.writeString("key_g3_remote_fw_ver", rcCloudFWVer);
                                        PrefUtils.writeString("key_g3_remote_file_path", targetSaveFile.getAbsolutePath());
                                    } else if (hwRemoteTag.equalsIgnoreCase(FwUtils.HW_REMOTE_UVC_MF_TAG)) {
                                        //UVC remote
                                        PrefUtils.writeString("key_uvc_remote_fw_ver", rcCloudFWVer);
                                        PrefUtils.writeString("key_uvc_remote_file_path", targetSaveFile.getAbsolutePath());
                                    }

                                    // Success clears the tag's count, so a later failure in the
                                    // same run gets its retry again.
                                    rcFailCounts.remove(hwRemoteTag);

                                    Log.d(TAG, "onResponse: hwRemoteTag =" + hwRemoteTag + ",rcbin file download successfully onResponse ");
                                } catch (IOException e) {
                                    if (retryRemoteDownload(hwRemoteTag)) {
                                        downloadRemoteByVer(finalUrl, rcCloudFWVer, rcLocalFwVer, targetSaveFile, hwRemoteTag);
                                    }

                                    Log.d(TAG, "onResponse: rcbin File download fail:"+e.toString());

                                } finally {
                                    if (fos != null) {
                                        try {
                                            fos.close();
                                        } catch (IOException e) {
                                            MFBleLog.e(e.toString());
                                        }
                                    }
                                }

                            } else {
                                // Non-success status: the body is closed, then the same
                                // single-retry rule applies.
                                try {
                                    response.body().close();
                                } catch (Exception e) {
                                    MFBleLog.e(e.toString());
                                }
                                if (retryRemoteDownload(hwRemoteTag)) {
                                    downloadRemoteByVer(finalUrl, rcCloudFWVer, rcLocalFwVer, targetSaveFile, hwRemoteTag);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    // Exceptions thrown while starting the request are only printed and are not
                    // retried.
                    e.printStackTrace();
                }
            }
        }
    }
}
