/*
 * Fetches a firmware image in the background from the URL in the first argument, classifies it by
 * the last path segment as one of two types, and writes it into a Firmware folder under the app's
 * files directory. After the whole stream is copied, the file is renamed with a finished_ prefix,
 * its absolute path and the second argument are stored through PrefUtils, and a local broadcast
 * announces the new firmware. The DownloadComplete callback reports success or failure on the
 * unknown-type, rename and exception paths.
 */
package com.LANROBEX.PlayStore.ModernForms;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.LANROBEX.PlayStore.ModernForms.utils.PrefUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a firmware image over HTTP and stores it
 * in the app's files directory
 */

public class DownloadTask extends AsyncTask<String, Integer, String> {
    private static final String TAG = "DownloadTask";
    /**
     * Substrings matched against the last URL path segment; they also serve as the saved file base
     * names and as the pattern for clearing older copies.
     */
    private static final String typeG2 = "AppMK";
    private static final String typeG3 = "Gen3Fan";
    /**
     * Optional; every use below checks it for null before calling.
     */
    private DownloadComplete complete;

    public DownloadTask(DownloadComplete complete) {
        this.complete = complete;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        File needSaveFPFile = null;
        try {
            String targetUrl = sUrl[0];
            if (sUrl[0].contains("https://")) {
                targetUrl = sUrl[0].replace("https://", "");
                targetUrl = String.format("https://%s", targetUrl);
            } else {
                if (sUrl[0].contains("http://")) {
                    targetUrl = sUrl[0].replace("http://", "");
                }
                targetUrl = String.format("http://%s", targetUrl);
            }
            URL url = new URL(targetUrl);

            Log.d(TAG, "doInBackground: targetUrl =" + targetUrl);

            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Returns the status text as the task result; no file is created and the callback
                // is not called on this path.
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            File appDir = MyApplication.getContext().getFilesDir();
            // mkdir returns false without error when the folder already exists, so repeated
            // downloads reuse it.
            File fileFirmImage = new File(appDir,"/Firmware");
            fileFirmImage.mkdir();
            // flags for the detected firmware type
            boolean isFWFile_G2 = false;
            boolean isFWFile_G3 = false;

            // check Bit Image Type
            String[] strBits = sUrl[0].split("/");
            // The type comes from the last segment of the original argument, e.g.
            // ".../AppMK_v5.bin" matches typeG2; typeG2 is tested first, so a name containing both
            // markers is treated as G2.
            String strChecked = strBits[strBits.length - 1];
            String strFileName = "";

            if (strChecked.contains(typeG2)) {
                isFWFile_G2 = true;
                strFileName = String.format("%s.bin", typeG2);
                needSaveFPFile = new File(fileFirmImage, strFileName);
                if (needSaveFPFile.exists()) {
                    needSaveFPFile.delete();
                }
                // Removes every file in Firmware whose name contains the marker, including an
                // earlier finished_ copy, so only this download's image of that type remains.
                deleteRelativeFile(fileFirmImage, typeG2);
            } else if (strChecked.contains(typeG3)) {
                isFWFile_G3 = true;
                strFileName = String.format("%s.bin", typeG3);
                needSaveFPFile = new File(fileFirmImage, strFileName);
                if (needSaveFPFile.exists()) {
                    needSaveFPFile.delete();
                }
                deleteRelativeFile(fileFirmImage, typeG3);
            }

            // Neither marker matched, so the task fails early with an error result before anything
            // is written.
            if (needSaveFPFile == null) {
                if (null != complete) {
                    complete.onCompletion(false);
                }
                return "Unknown firmware file type";
            }
            needSaveFPFile.createNewFile();
            output = new FileOutputStream(needSaveFPFile);

            // Copies in 4 KB chunks until read returns -1 at end of stream; if reading fails, the
            // catch block deletes the partly written file.
            byte data[] = new byte[4096];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            // rename file finished_xxx.bin
            File file_newName = new File(fileFirmImage, "finished_" + strFileName);
            // Paths are stored only after the full copy and a successful rename. The second
            // argument is saved as the firmware name, and a G3 image is recorded under both the G3
            // and the UVC keys.
            if(needSaveFPFile.renameTo(file_newName)) {
                if (isFWFile_G3) {
                    PrefUtils.writeString("key_g3_fw_file_path", file_newName.getAbsolutePath());
                    PrefUtils.writeString("key_g3_fw_name", sUrl[1]);
                    Log.d(TAG, "doInBackground: success G3 fw path="+file_newName.getAbsolutePath());

                    PrefUtils.writeString("key_uvc_fw_file_path", file_newName.getAbsolutePath());
                    PrefUtils.writeString("key_uvc_fw_name", sUrl[1]);
                    Log.d(TAG, "doInBackground: success UVC fw path="+file_newName.getAbsolutePath());
                } else if (isFWFile_G2) {
                    PrefUtils.writeString("key_g2_fw_file_path", file_newName.getAbsolutePath());
                    PrefUtils.writeString("key_g2_fw_name", sUrl[1]);
                    Log.d(TAG, "doInBackground: success G2 fw path="+file_newName.getAbsolutePath());
                }
                if (null != complete) {
                    complete.onCompletion(true);
                }
                // Sent after the callback through LocalBroadcastManager, so only receivers inside
                // this app process hear that firmware is ready.
                Intent intent = new Intent("com.LANROBEX.PlayStore.ModernForms.action_fws_have_been_download");
                LocalBroadcastManager.getInstance(MyApplication.getContext()).sendBroadcast(intent);
            } else {
                if (null != complete) {
                    complete.onCompletion(false);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a malformed URL or an I/O error, deletes the file at its
            // pre-rename path, reports false and gives a null result.
            e.printStackTrace();
            if (needSaveFPFile != null) {
                needSaveFPFile.delete();
            }
            if (null != complete) {
                complete.onCompletion(false);
            }
            return null;
        } finally {
            // Streams are closed before the connection is disconnected; close errors are swallowed
            // so they cannot replace the task's result.
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
        // Success and a failed rename both end here with null, so callers have to use the
        // callback, not the return value, to tell them apart.
        return null;
    }

    // 删除之前保存的文件
    private void deleteRelativeFile(File fileFirmImage, String ext) {
        // Does nothing if the folder is missing or empty; matching is by substring, so ext works
        // as a name fragment rather than a file extension.
        if (fileFirmImage.isDirectory() && fileFirmImage.exists()) {
            File[] firmFiles = fileFirmImage.listFiles();
            if (null != firmFiles && firmFiles.length > 0) {
                for (File fplastFile : firmFiles) {
                    if (fplastFile.getName().contains(ext)) {
                        fplastFile.delete();
                    }
                }
            }
        }
    }

    /**
     * Called from doInBackground, so it runs on the background thread, not on the UI thread.
     */
    public interface DownloadComplete {
        void onCompletion(boolean success);
    }
}
