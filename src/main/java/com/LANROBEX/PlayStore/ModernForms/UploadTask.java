/*
 * Streams a local file as a POST body to a device's /OTA HTTP endpoint on a background thread and
 * reports progress and the outcome to two callbacks. execute takes the file path first and the
 * host second. doInBackground copies the file in chunks of up to 50 KiB and publishes a percentage
 * after each one. It returns the server's response message on HTTP 200 and "Failed" otherwise, and
 * onPostExecute counts only "OK" as success.
 */
package com.LANROBEX.PlayStore.ModernForms;

import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadTask extends AsyncTask<String, Integer, String> {

    private static final String TAG = "UploadTask";

    /**
     * Called on the UI thread when the task ends; it must not be null, since onPostExecute calls
     * it without a check.
     */
    private UploadTaskCompletion complete;
    /**
     * Optional; progress updates are dropped when it is null.
     */
    private UploadProgressCompletion progressCompletion;

    public interface UploadProgressCompletion{
        void onProgressCompletion(int progress);
    }

    public interface UploadTaskCompletion {
        void onCompletion(boolean success, int res_code);
    }

    public UploadTask(UploadTaskCompletion complete, UploadProgressCompletion progressCompletion){
        this.complete = complete;
        this.progressCompletion = progressCompletion;
    }
    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected String doInBackground(String... strings) {
        String result = "Failed";

        DataOutputStream outputStream = null;
        FileInputStream fileInputStream = null;
        HttpURLConnection conn = null;
        String boundary = "*****";
        String LINE_FEED = "\r\n";
        int bytesRead, bufferSize;
        byte[] buffer;
        int maxBufferSize = 50 * 1024;

        try {
            File sourceFile = new File(strings[0]);
            // A missing path or a directory returns "Failed" before any connection is opened.
            if (!sourceFile.exists() || !sourceFile.isFile()) {
                return result;
            }

            // open a URL connection to the device's OTA endpoint
            String url = String.format("http://%s/OTA", strings[1]);
            fileInputStream = new FileInputStream(sourceFile);
            URL url2 = new URL(url);
            conn = (HttpURLConnection) url2.openConnection();
            conn.setDoInput(true); // Allow Inputs
            conn.setDoOutput(true); // Allow Outputs
            conn.setUseCaches(false); // Don't use a Cached Copy
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/ota-stream");
            outputStream = new DataOutputStream(conn.getOutputStream());
            // For a file stream, available() gives the bytes left to read, which serves as the
            // total for the progress percentage.
            int totalLength = fileInputStream.available();
            // a zero-length buffer would never reach end of stream
            bufferSize = Math.max(1, Math.min(totalLength, maxBufferSize));

            int sum = 0;

            buffer = new byte[bufferSize];
            bytesRead = fileInputStream.read(buffer);

            // Example: a 122,880-byte file read with a 51,200-byte buffer goes out in three chunks
            // and publishes 41, 83 and 100. An empty file reads -1 at once, so nothing is
            // published and there is no division by zero.
            while (bytesRead != -1) {
                outputStream.write(buffer, 0, bytesRead);

                sum += bytesRead;
                // Each chunk waits 500 ms after it is written, so a file of n chunks takes at
                // least n half-seconds.
                Thread.sleep(500);
                float acc = ((float)sum / totalLength)  * 100f;
                publishProgress((int)acc);
                Log.d(TAG, "totalLength=" + totalLength + ",sum=" + sum);

                bytesRead = fileInputStream.read(buffer);
            }

            outputStream.writeBytes(LINE_FEED);
            outputStream.writeBytes("--" + boundary + "--" + LINE_FEED);

            // Sends the request and waits for the reply; any status other than 200 leaves the
            // result as "Failed".
            int serverResponseCode = conn.getResponseCode();
            if (serverResponseCode == HttpURLConnection.HTTP_OK)
                result = conn.getResponseMessage();

            outputStream.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Disconnect runs even when closing a stream threw.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        Log.d(TAG, "onProgressUpdate:" + values[0]);
        if(progressCompletion != null)
            progressCompletion.onProgressCompletion(values[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d(TAG, result);
        // Reports (true, 100) only when the response message equals "OK" and (false, 0) otherwise,
        // so the second argument is never the HTTP status.
        if("OK".equals(result))
            complete.onCompletion(true, 100);
        else
            complete.onCompletion(false, 0);
    }
}
