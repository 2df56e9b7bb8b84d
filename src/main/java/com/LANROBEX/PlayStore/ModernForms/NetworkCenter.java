/*
 * Groups the app's network calls behind static methods: AWS Lambda functions invoked through proxy
 * interfaces, S3 transfers for images and debug logs, and Volley HTTP requests to a device host
 * supplied by Hosts. Most Lambda methods first check WacUserManager's credentials provider, then
 * build an invoker. They run the blocking call in an AsyncTask's background thread and report
 * through a completion interface on the main thread, with null or false standing for a failed
 * call. The device, group and shared-device fetches copy the cloud's list into Realm: returned
 * rows are inserted or updated, and stored rows the cloud no longer returns are deleted. State
 * lives outside the class: user identity and credentials in WacUserManager, the pending log index
 * in shared preferences, and the cloud log switch in PrefUtils.
 */
package com.LANROBEX.PlayStore.ModernForms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.AddDevicesToGroupRequest;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.AddDevicesToGroupResponse;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.CreateGroupRequest;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.CreateGroupResponse;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.DeleteGroupRequest;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.DeleteUserRequest;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.DeleteUserResponse;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.FAQsResponse;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.GetDevicesRequest;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.GetDevicesResponse;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.GetGroupsRequest;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.GetGroupsResponse;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.GetLatestFWResponse;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.GetSharedDevicesRequest;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.GetSharedDevicesResponse;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.LambdaFunctions;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.RemoveDevicesFromGroupRequest;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.RevokeDevicesResponse;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.ShareDevicesRequest;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.ShareDevicesResponse;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.UpdateDeviceRequest;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.UpdateDeviceResponse;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.UpdateGroupDevicesResponse;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.ValidateUserRequest;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.ValidateUserResponse;
import com.LANROBEX.PlayStore.ModernForms.Objects.ControllerObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.GroupObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.SharedDeviceObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.ToCloudLogObject;
import com.LANROBEX.PlayStore.ModernForms.bean.ConfigReadResponse;
import com.LANROBEX.PlayStore.ModernForms.manager.WacUserManager;
import com.LANROBEX.PlayStore.ModernForms.utils.FileUtils;
import com.LANROBEX.PlayStore.ModernForms.utils.MyToCloudLogManager;
import com.LANROBEX.PlayStore.ModernForms.utils.PrefUtils;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunction;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaInvokerFactory;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentetec.light.common.manager.VolleyManager;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Holds no instance fields. Only sendConfigReadToDevice needs an instance, obtained from
 * getInstance; all other request methods are static and can be called on the class directly.
 */
public class NetworkCenter {
    private static final String TAG = NetworkCenter.class.getSimpleName();

    /**
     * S3 bucket used in two ways: uploadLogFileToCloud writes debug log files into it, and the two
     * cloud-log-switch downloads fetch an object whose key is the user's email.
     */
    public static final String LOG_BUCKET = "windermier-log-to-cloud";
    /**
     * Object key template for uploaded log files. uploadLogFileToCloud fills the first %s with the
     * user's email and the second with System.currentTimeMillis(), so email e at millisecond 42
     * gives a key ending in e/42.log. Each upload therefore gets its own key.
     */
    public static final String LOGKEY_FORMAT = "ModernForms/%s/%s.log";

    private static final NetworkCenter ourInstance = new NetworkCenter();

    /**
     * Returns the lazily built holder instance. The JVM initialises Holder, and so constructs the
     * instance, only on the first call, and class initialisation is thread-safe without explicit
     * locking.
     */
    public static NetworkCenter getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Not loaded until getInstance first reads INSTANCE, which is what defers construction to that
     * first call.
     */
    private static class Holder {
        static final NetworkCenter INSTANCE = new NetworkCenter();
    }

    public static int getCurFirmNum = 6;

    /**
     * Private, so instances come only from this class. The constructor does no work, so creating
     * the instance has no side effects.
     */
    private NetworkCenter() {

    }

    /**
     * Receives one string that carries all outcomes: a certificate ID on success, or the literal
     * "error" or "cert is null". Callers must compare against those two words before treating the
     * value as an ID.
     */
    public interface SendConfigReadCompletion {
        void onCompletion(String succeed);
    }


    /**
     * Pushes a schedule string for one client ID to a cloud function and broadcasts
     * "SentScheduleToCloud" when the call ends, whatever the result. Without a valid provider it
     * returns at once and nothing is broadcast.
     */
    public static void updateG3Schedule(String clientId, String schedule) {
        if (!WacUserManager.getInstance().isProviderValid()) {
            return;
        }
        // The factory returns a proxy for the interface. Its method has no functionName in
        // @LambdaFunction, so it invokes the cloud function of the same name in US_EAST_1, signed
        // with the current user's credentials.
        LambdaAppScheduleUpdate lambdaAppScheduleUpdate = LambdaInvokerFactory.builder()

                .context(MyApplication.getContext())
                .region(Regions.US_EAST_1)
                .credentialsProvider(WacUserManager.getInstance().getCredentialsProvider())
                .build()
                .build(LambdaAppScheduleUpdate.class);
        // Payload map with exactly two keys, clientId and schedule. The whole map is passed as the
        // task's single parameter and read back as hashMaps[0].
        HashMap<String, String> jsonObject = new HashMap<>();
        jsonObject.clear();
        jsonObject.put("clientId", clientId);
        jsonObject.put("schedule", schedule);
        AsyncTask<HashMap<String, String>, Void, HashMap<String, String>> asyncTask = new AsyncTask<HashMap<String, String>, Void, HashMap<String, String>>() {
            @Override
            protected HashMap<String, String> doInBackground(HashMap<String, String>... hashMaps) {
                // The invoke blocks on the network, which is why it runs in doInBackground. Any
                // exception, including credential or connection failures, is logged and turned
                // into a null result.
                try {
                    HashMap<String, String> jsonResult = lambdaAppScheduleUpdate.windermierAppScheduleUpdate(hashMaps[0]);
                    return jsonResult;
                } catch (Exception e) {
                    Log.e("LambdaAppScheduleUpdate", "Failed to update G3 Schedule to cloud:", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(HashMap<String, String> jsonObject) {
                super.onPostExecute(jsonObject);
                Log.d("LambdaAppScheduleUpdate", "onPostExecute: update over");
                Intent intent = new Intent("SentScheduleToCloud");
                LocalBroadcastManager.getInstance(MyApplication.getContext()).sendBroadcast(intent);

            }
        };
        asyncTask.execute(jsonObject);
    }

    /**
     * Sends at most one stored log record per call: the one whose logIndex equals the index saved
     * in shared preferences. The index advances only after the cloud echoes the same SN with a 200
     * status, so repeated calls drain records in index order, one round trip each.
     */
    public static void sendLogToCloud() {
        if (!WacUserManager.getInstance().isProviderValid()) {
            return;
        }
        LambdaLogs lambdaLogs = LambdaInvokerFactory.builder()

                .context(MyApplication.getContext())
                .region(Regions.US_EAST_1)
                .credentialsProvider(WacUserManager.getInstance().getCredentialsProvider())
                .build()
                .build(LambdaLogs.class);
        // A Realm opened on the calling thread just for the lookup. It is closed at the end of
        // this method, before the async task finishes.
        Realm mRealm = Realm.getDefaultInstance();
        SharedPreferences sharedPreferences = MyApplication.getContext().getSharedPreferences("WACPreferences", Context.MODE_PRIVATE);
        // A missing preference means index 1, so the first record sent is logIndex 1. If no record
        // has the current index, nothing is sent and the stored index stays as it is.
        int logIndex = sharedPreferences.getInt("logToCloudIndex", 1);
        ToCloudLogObject toCloudLogObject = mRealm.where(ToCloudLogObject.class).equalTo("logIndex", logIndex).findFirst();
        if (toCloudLogObject != null) {
            // Detached copy, so its fields stay readable after mRealm.close() below. A managed
            // object cannot be read once its Realm is closed.
            toCloudLogObject = mRealm.copyFromRealm(toCloudLogObject);

            long logDate = toCloudLogObject.getLogDate();
            String logMsg = toCloudLogObject.getLogMsg();
            String logClassMethod = toCloudLogObject.getMethodToLog();

            HashMap<String, String> jsonObject = new HashMap<>();
            jsonObject.clear();
            jsonObject.put("email", WacUserManager.getInstance().getEmail());
            // The record's timestamp, method label and message are joined into one log string. SN
            // carries the index as text so the reply can be matched to this exact record.
            jsonObject.put("log", "Android platform,logDate:" + logDate + ",methodToLog:" + logClassMethod + "，logMessage:" + logMsg);
            jsonObject.put("SN", String.valueOf(logIndex));

            // Effectively-final copy for the anonymous task, which compares it with the reply's SN
            // and deletes that record.
            int finalLogIndex = logIndex;

            AsyncTask<HashMap<String, String>, Void, HashMap<String, String>> asyncTask = new AsyncTask<HashMap<String, String>, Void, HashMap<String, String>>() {
                @Override
                protected HashMap<String, String> doInBackground(HashMap<String, String>... hashMaps) {
                    try {
                        HashMap<String, String> jsonResult = lambdaLogs.windermierLogs(hashMaps[0]);
                        return jsonResult;
                    } catch (Exception e) {
                        Log.e("Lambda:", "Failed to invoke Send Log to cloud", e);
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(HashMap<String, String> jsonObject) {
                    Log.d("sendLog:", "onPostExecute: result=" + jsonObject);
                    // A null result, from an exception in the invoke, leaves both the record and
                    // the index unchanged, so the same record is sent again on the next call.
                    if (jsonObject != null) {
                        String responseSN = "";
                        String responseCode = "";
                        if (jsonObject.containsKey("SN")) {
                            responseSN = jsonObject.get("SN");
                        }
                        if (jsonObject.containsKey("statusCode")) {
                            responseCode = String.valueOf(jsonObject.get("statusCode"));
                        }

                        // Both checks must pass: the statusCode text contains 200, and the SN
                        // equals the index sent, ignoring case. Example: index 5 sent and a reply
                        // with statusCode 200 and SN "5" deletes record 5 and stores 6. A reply
                        // with SN "4" or statusCode 500 changes nothing.
                        if (responseCode.contains("200") && String.valueOf(finalLogIndex).equalsIgnoreCase(responseSN)) {

                            // A fresh Realm on the main thread is needed because mRealm was closed
                            // right after the task was started.
                            Realm realmAsync = Realm.getDefaultInstance();

                            // With these guards, a transaction already open on this thread is used
                            // and then committed here. Calling beginTransaction while one is open
                            // would throw instead.
                            if (!realmAsync.isInTransaction()) {
                                realmAsync.beginTransaction();
                            }
                            ToCloudLogObject saveLogObject = realmAsync.where(ToCloudLogObject.class).equalTo("logIndex", finalLogIndex).findFirst();
                            if (saveLogObject != null) {
                                saveLogObject.deleteFromRealm();
                            }

                            if (realmAsync.isInTransaction()) {
                                realmAsync.commitTransaction();
                            }
                            realmAsync.close();

                            // The next index is the sent index plus one. apply() writes to disk in
                            // the background but updates the in-memory preferences at once, so the
                            // next call reads the new value.
                            int nextLogIndex = finalLogIndex + 1;

                            SharedPreferences.Editor spEditor = sharedPreferences.edit();
                            spEditor.putInt("logToCloudIndex", nextLogIndex);
                            spEditor.apply();

                        }
                    }
                }
            };
            asyncTask.execute(jsonObject);
        }
        mRealm.close();

    }

    /**
     * Proxy interface for the log upload function. With no functionName set, the invoker calls the
     * function named like the method, sends the map as the JSON payload and maps the JSON reply
     * back to a string map.
     */
    public interface LambdaLogs {
        @LambdaFunction
        HashMap<String, String> windermierLogs(HashMap<String, String> map);
    }

    /**
     * Same pattern as LambdaLogs, for the schedule update made by updateG3Schedule.
     */
    public interface LambdaAppScheduleUpdate {
        @LambdaFunction
        HashMap<String, String> windermierAppScheduleUpdate(HashMap<String, String> map);
    }

    /**
     * deleted is true whenever any response object came back. Its fields are not examined, so true
     * means the call returned, not that the reply confirmed a deletion.
     */
    public interface DeleteUserCompletion {
        void onCompletion(boolean deleted);
    }

    /**
     * Asks the cloud to delete the signed-in account by email and reports whether a response
     * arrived. With no valid provider it returns after the banner log lines, and the completion is
     * never called.
     */
    public static void requestToDeleteUser(DeleteUserCompletion deleteUserCompletion) {
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", "Starting Delete User");
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");

        if (!WacUserManager.getInstance().isProviderValid()) {
            return;
        }
        LambdaFunctions.LambdaDeleteUser lambdaDeleteUser = LambdaInvokerFactory.builder()

                .context(MyApplication.getContext())
                .region(Regions.US_EAST_1)
                .credentialsProvider(WacUserManager.getInstance().getCredentialsProvider())
                .build()
                .build(LambdaFunctions.LambdaDeleteUser.class);

        // The request carries only the current user's email from WacUserManager; no argument can
        // select another account.
        DeleteUserRequest deleteUserRequest = new DeleteUserRequest(WacUserManager.getInstance().getEmail());


        AsyncTask<DeleteUserRequest, Void, DeleteUserResponse> asyncTask = new AsyncTask<DeleteUserRequest, Void, DeleteUserResponse>() {
            @Override
            protected DeleteUserResponse doInBackground(DeleteUserRequest... deleteUserRequests) {
                try {
                    // The attempt is written to the cloud log before the blocking invoke, so it is
                    // recorded even if the invoke throws.
                    MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "LambdaDeleteUser", "Delete User request");
                    DeleteUserResponse deleteUserResponse = lambdaDeleteUser.windermierDeleteUser(deleteUserRequests[0]);
                    return deleteUserResponse;
                } catch (Exception e) {
                    Log.e("Lambda:", "Failed to invoke Get Version ", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(DeleteUserResponse jsonObject) {
                MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "LambdaDeleteUser", "Delete User response from cloud:" + jsonObject);
                if (jsonObject == null) {
                    Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                } else {
                    Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                }
                Log.d("NetworkCenter:", "|                                       |");
                // Gson turns a null response into the text null, so this log line also works on
                // failure.
                Log.d("NetworkCenter:", "Delete User Result: " + new Gson().toJson(jsonObject));
                Log.d("NetworkCenter:", "|                                       |");
                if (jsonObject == null) {
                    Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                } else {
                    Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                }
                deleteUserCompletion.onCompletion(jsonObject != null);
            }
        };
        asyncTask.execute(deleteUserRequest);
    }

    /**
     * Receives the raw string map from the version function, or null when the invoke threw.
     */
    public interface VersionCompletionHandler {
        void onCompletion(HashMap<String, String> jsonObject);
    }

    /**
     * No-argument function. Its reply is mapped to a string map that goes straight to the caller.
     */
    public interface LambdaGetVersion {
        @LambdaFunction
        HashMap<String, String> windermierGetLatestAndroidVersion();
    }

    /**
     * Fetches the latest app version info and passes the map through unchanged; nothing here
     * compares it with the installed version. Without a valid provider it returns early and the
     * handler is not called.
     */
    public static void getLatestVersion(VersionCompletionHandler completionHandler) {
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", "Starting Get Version");
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");

        if (!WacUserManager.getInstance().isProviderValid()) {
            return;
        }
        LambdaGetVersion lambdaGetVersion = LambdaInvokerFactory.builder()

                .context(MyApplication.getContext())
                .region(Regions.US_EAST_1)
                .credentialsProvider(WacUserManager.getInstance().getCredentialsProvider())
                .build()
                .build(LambdaGetVersion.class);
        AsyncTask<Void, Void, HashMap<String, String>> asyncTask = new AsyncTask<Void, Void, HashMap<String, String>>() {
            @Override
            protected HashMap<String, String> doInBackground(Void... voids) {
                try {
                    HashMap<String, String> jsonResult = lambdaGetVersion.windermierGetLatestAndroidVersion();
                    return jsonResult;
                } catch (Exception e) {
                    Log.e("Lambda:", "Failed to invoke Get Version ", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(HashMap<String, String> jsonObject) {

                if (jsonObject == null) {
                    Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                } else {
                    Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                }
                Log.d("NetworkCenter:", "|                                       |");
                Log.d("NetworkCenter:", "Get Version Result: " + jsonObject);
                Log.d("NetworkCenter:", "|                                       |");
                if (jsonObject == null) {
                    Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                } else {
                    Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                }
                completionHandler.onCompletion(jsonObject);
            }
        };
        asyncTask.execute();
    }

    /**
     * Gets the firmware function's reply as a Gson JsonObject, or null when the invoke failed.
     */
    public interface FirmwareCompletionHandler {
        void onCompletion(JsonObject jsonObject);
    }

    /**
     * functionName is set here, so the annotation, not the method name, decides which cloud
     * function is invoked.
     */
    public interface LambdaGetFirmware {
        @LambdaFunction(functionName = "dev2-windermierGetLatestFirmware2")
        JsonObject windermierGetLatestFirmware2(HashMap<String, String> getFirmwareRequest);
    }

    /**
     * Calls the firmware function with the payload {method: get} and hands the JsonObject reply to
     * the handler without parsing it. An invalid provider returns early with no callback.
     */
    public static void getCurrentFirmwareVersion(FirmwareCompletionHandler completionHandler) {
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", "Starting Get Firmware");
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");

        if (!WacUserManager.getInstance().isProviderValid()) {
            return;
        }
        LambdaGetFirmware lambdaGetFirmware = LambdaInvokerFactory.builder()
                .context(MyApplication.getContext())
                .region(Regions.US_EAST_1)
                .credentialsProvider(WacUserManager.getInstance().getCredentialsProvider())
                .build()
                .build(LambdaGetFirmware.class);
        HashMap<String, String> jsonObject = new HashMap<>();
        jsonObject.clear();
        jsonObject.put("method", "get");
        try {
            PackageInfo pInfo = MyApplication.getContext().getPackageManager().getPackageInfo(MyApplication.getContext().getPackageName(), 0);
            String version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        AsyncTask<HashMap<String, String>, Void, JsonObject> asyncTask = new AsyncTask<HashMap<String, String>, Void, JsonObject>() {
            @Override
            protected JsonObject doInBackground(HashMap<String, String>... jsonObjects) {
                try {
                    Log.d("#######################", jsonObjects[0].toString());
                    JsonObject jsonResult = lambdaGetFirmware.windermierGetLatestFirmware2(jsonObjects[0]);
                    return jsonResult;
                } catch (Exception e) {
                    Log.e("Lambda:", "Failed to invoke Get Version ", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JsonObject jsonObject) {
                long currentTime = System.currentTimeMillis();
                if (jsonObject == null) {
                    Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                } else {
                    Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                }
                Log.d("NetworkCenter:", "|                                       |");
                Log.d("NetworkCenter:", "Get Firmware Result: " + jsonObject);
                Log.d("NetworkCenter:", "|                                       |");
                if (jsonObject == null) {
                    Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                } else {
                    Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                }
                completionHandler.onCompletion(jsonObject);
            }
        };
        asyncTask.execute(jsonObject);
    }

    /**
     * success is true only when the cloud reply arrived and the Realm sync transaction committed.
     */
    public interface DevicesCompletionHandler {
        void onCompletion(boolean success);
    }

    /**
     * Proxy for the device-list function. The request carries the user's email, and the reply's
     * items become DeviceObjects.
     */
    public interface LambdaGetDevices {
        @LambdaFunction
        GetDevicesResponse windermierGetMyDevices2(GetDevicesRequest getDevicesRequest);
    }

    /**
     * Fetches the user's devices and copies them into Realm. Each returned device gets a
     * DeviceObject and a matching ControllerObject, created or updated, and stale entries are
     * pruned. An IllegalArgumentException during setup is swallowed and an invalid provider
     * returns early; in both cases the completion never runs.
     */
    public static void getDevices(DevicesCompletionHandler completion) {
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", "Starting Get Devices");
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");
        try {
            if (!WacUserManager.getInstance().isProviderValid()) {
                return;
            }
            LambdaGetDevices lambdaGetDevices = LambdaInvokerFactory.builder()
                    .context(MyApplication.getContext())
                    .region(Regions.US_EAST_1)

                    .credentialsProvider(WacUserManager.getInstance().getCredentialsProvider())
                    .build()
                    .build(LambdaGetDevices.class);

            GetDevicesRequest getDevicesRequest = new GetDevicesRequest(WacUserManager.getInstance().getEmail());
            AsyncTask<GetDevicesRequest, Void, GetDevicesResponse> asyncTask = new AsyncTask<GetDevicesRequest, Void, GetDevicesResponse>() {
                @Override
                protected GetDevicesResponse doInBackground(GetDevicesRequest... getDevicesRequests) {
                    try {
                        MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress checkCloudForClientId windermierGetMyDevices2", "Get Devices request params email=" + WacUserManager.getInstance().getEmail());
                        GetDevicesResponse getDevicesResponse = lambdaGetDevices.windermierGetMyDevices2(getDevicesRequests[0]);
                        return getDevicesResponse;
                    } catch (Exception e) {
                        Log.e("Lambda:", "Failed to invoke Get Devices ", e);
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(GetDevicesResponse getDevicesResponse) {
                    MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress checkCloudForClientId windermierGetMyDevices2", "Get Devices response from cloud:" + new Gson().toJson(getDevicesResponse));
                    if (getDevicesResponse == null) {
                        Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                    } else {
                        Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                    }
                    Log.d("NetworkCenter:", "|                                       |");
                    Log.d("NetworkCenter:", "Get Devices Result: " + getDevicesResponse);
                    Log.d("NetworkCenter:", "|                                       |");
                    if (getDevicesResponse == null) {
                        Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                    } else {
                        Log.d("NetworkCenter:", "Get Devices Result: json=" + new Gson().toJson(getDevicesResponse));
                        Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                    }

                    // A missing reply reports false and leaves Realm untouched, so the devices
                    // stored before this call remain.
                    if (getDevicesResponse == null) {
                        completion.onCompletion(false);
                        return;
                    }

                    // Opened on the main thread so the async transaction's callbacks, which Realm
                    // delivers on this looper thread, can close it. The transaction body gets its
                    // own Realm on a worker thread, passed in as the shadowing realm parameter.
                    Realm realm = Realm.getDefaultInstance();
                    if (getDevicesResponse != null) {
                        realm.executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                // Snapshot of every stored device taken before the update. Entries
                                // matched by a returned clientId are removed from it, and whatever
                                // remains afterwards is a candidate for deletion.
                                List<DeviceObject> allPrevious = new ArrayList<>(realm.where(DeviceObject.class).findAll());
                                // If the reply's item list is null, the loop throws inside the
                                // transaction. Realm then rolls back and calls OnError, which
                                // reports false.
                                List<DeviceObject> devices = getDevicesResponse.getItems();
                                Log.d("allPrevious Result:", Integer.toString(allPrevious.size()));
                                for (DeviceObject deviceObject : devices) {
                                    DeviceObject save = realm.where(DeviceObject.class).equalTo("clientId", deviceObject.realmGet$clientId()).findFirst();

                                    // Rebuilt as a new unmanaged object from eight fields of the
                                    // reply. copyToRealmOrUpdate then overwrites the stored row
                                    // that has the same primary key with these values.
                                    DeviceObject copy = new DeviceObject(deviceObject.realmGet$clientId(), deviceObject.realmGet$deviceName(), deviceObject.realmGet$email(), deviceObject.realmGet$enabled(), deviceObject.realmGet$federatedIdentity(), deviceObject.realmGet$shared(), deviceObject.realmGet$bucketKey(), deviceObject.realmGet$objectKey());
                                    // Each device gets a controller keyed by the same clientId,
                                    // holding the device, no group, and false as the last
                                    // constructor argument.
                                    ControllerObject controllerObject = new ControllerObject(copy.realmGet$clientId(), copy, null, false);


                                    if (save != null) {
                                        allPrevious.remove(save);
                                    }

                                    realm.copyToRealmOrUpdate(copy);
                                    realm.copyToRealmOrUpdate(controllerObject);

                                }

                                // Devices no longer returned by the cloud are removed unless they are local devices
                                for (DeviceObject item : allPrevious) {
                                    // d and c_o are detached copies used only for reading;
                                    // deletion goes through the managed c and item.
                                    DeviceObject d = realm.copyFromRealm(item);
                                    ControllerObject c = realm.where(ControllerObject.class).equalTo("id", d.realmGet$clientId()).findFirst();
                                    ControllerObject c_o = c != null ? realm.copyFromRealm(c) : null;

                                    // Example: A, B and C are stored and the cloud returns A and
                                    // C. B is deleted together with its controller if that
                                    // controller reports isLocalDevice false. B is kept if its
                                    // controller is local, and also kept if no controller with B's
                                    // clientId exists.
                                    if ((c != null && !c_o.getIsLocalDevice())) {
                                        c.deleteFromRealm();
                                        item.deleteFromRealm();
                                    }
                                }

                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                Log.d("Lambda:", "Success saving Devices with Realm");

                                // Closes the main-thread Realm opened for this sync before
                                // reporting. Both the success and error callbacks do this.
                                if (!realm.isClosed()) {
                                    realm.close();
                                }

                                // Callers should still pass a non-null completion, since the
                                // failed-reply path above calls it without a check.
                                if (completion != null) {
                                    completion.onCompletion(true);
                                }
                            }
                        }, new Realm.Transaction.OnError() {
                            @Override
                            public void onError(Throwable error) {
                                Log.d("Lambda:", "Failed to save Devices with Realm");

                                if (!realm.isClosed()) {
                                    realm.close();
                                }

                                if (completion != null) {
                                    completion.onCompletion(false);
                                }
                            }
                        });
                    }
                }
            };
            asyncTask.execute(getDevicesRequest);
        } catch (IllegalArgumentException ex) {
        }
    }

    /**
     * Receives the full group list stored in Realm, read on the main thread, whether the fetch and
     * the save succeeded or failed. Only an invalid provider skips the call.
     */
    public interface GroupsCompletionHandler {
        void onCompletion(RealmResults<GroupObject> objectList);
    }

    /**
     * Proxy for the group-list function, sent the user's email; the reply's items become
     * GroupObjects.
     */
    public interface LambdaGetGroups {
        @LambdaFunction
        GetGroupsResponse windermierGetMyGroups(GetGroupsRequest getGroupsRequest);
    }

    /**
     * Fetches the user's groups, syncs them into Realm the way getDevices does for devices, then
     * reports whatever groups are stored.
     */
    public static void getGroups(GroupsCompletionHandler completion) {
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", "Starting Get Groups");
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");

        if (!WacUserManager.getInstance().isProviderValid()) {
            return;
        }
        LambdaGetGroups lambdaGetGroups = LambdaInvokerFactory.builder()
                .context(MyApplication.getContext())
                .region(Regions.US_EAST_1)
                .credentialsProvider(WacUserManager.getInstance().getCredentialsProvider())
                .build()
                .build(LambdaGetGroups.class);

        GetGroupsRequest getGroupsRequest = new GetGroupsRequest(WacUserManager.getInstance().getEmail());
        AsyncTask<GetGroupsRequest, Void, GetGroupsResponse> asyncTask = new AsyncTask<GetGroupsRequest, Void, GetGroupsResponse>() {
            @Override
            protected GetGroupsResponse doInBackground(GetGroupsRequest... getGroupsRequests) {
                try {
                    GetGroupsResponse getGroupsResponse = lambdaGetGroups.windermierGetMyGroups(getGroupsRequests[0]);
                    return getGroupsResponse;
                } catch (Exception e) {
                    Log.e("Lambda:", "Failed to invoke Get Devices ", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(GetGroupsResponse getGroupsResponse) {
                // Opened before any branch so that every completion path can query it. The results
                // passed out are live Realm results bound to this main-thread instance.
                Realm realm = Realm.getDefaultInstance();
                if (getGroupsResponse == null) {
                    Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                } else {
                    Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                }
                Log.d("NetworkCenter:", "|                                       |");
                Log.d("NetworkCenter:", "Get Groups Result: " + getGroupsResponse);
                Log.d("NetworkCenter:", "|                                       |");
                if (getGroupsResponse == null) {
                    Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                } else {
                    Log.d("NetworkCenter:", "Get Groups Result: json=" + new Gson().toJson(getGroupsResponse));
                    Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                }

                // On a failed fetch the caller still gets the groups stored earlier, so through
                // this callback a failure looks the same as a successful sync.
                if (getGroupsResponse == null) {
                    completion.onCompletion((RealmResults<GroupObject>) realm.where(GroupObject.class).findAll());
                    return;
                }
                realm.executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // Same snapshot-and-prune scheme as getDevices, keyed by groupId.
                        List<GroupObject> allPrevious = new ArrayList<>(realm.where(GroupObject.class).findAll());
                        List<GroupObject> devices = getGroupsResponse.getItems();
                        for (GroupObject deviceObject : devices) {
                            GroupObject save = realm.where(GroupObject.class).equalTo("groupId", deviceObject.getGroupId()).findFirst();

                            // A fresh unmanaged copy built from the reply's groupId, email,
                            // groupName, bucketKey and objectKey, then written over any stored row
                            // with the same primary key.
                            GroupObject copy = new GroupObject(deviceObject.getGroupId(), deviceObject.getEmail(), deviceObject.getGroupName(), deviceObject.getBucketKey(), deviceObject.getObjectKey());
                            // The group's controller uses the groupId as its id, holds no device,
                            // and gets false as its last constructor argument.
                            ControllerObject controllerObject = new ControllerObject(copy.getGroupId(), null, copy, false);

                            if (save != null) {
                                allPrevious.remove(save);
                            }

                            realm.copyToRealmOrUpdate(copy);
                            realm.copyToRealmOrUpdate(controllerObject);
                        }


                        // Unlike devices, every stale group is deleted, with its controller if one
                        // exists. Example: G1 and G2 are stored and the reply holds only G2, so G1
                        // is deleted along with the controller whose id is G1's groupId.
                        for (GroupObject item : allPrevious) {
                            ControllerObject c = realm.where(ControllerObject.class).equalTo("id", item.getGroupId()).findFirst();

                            if (c != null) {
                                c.deleteFromRealm();
                            }
                            item.deleteFromRealm();
                        }

                    }
                }, new Realm.Transaction.OnSuccess() {
                    @Override
                    public void onSuccess() {
                        Log.d("Lambda:", "Success saving Groups with Realm");
                        // Queried in the success callback, when Realm has already made the
                        // committed writes visible on this thread.
                        completion.onCompletion((RealmResults<GroupObject>) realm.where(GroupObject.class).findAll());
                    }
                }, new Realm.Transaction.OnError() {
                    @Override
                    public void onError(Throwable error) {
                        Log.d("Lambda:", "Failed to save Groups with Realm");
                        // A failed save rolls the transaction back, so the caller gets the groups
                        // as they were before this sync.
                        completion.onCompletion((RealmResults<GroupObject>) realm.where(GroupObject.class).findAll());
                    }
                });
            }
        };
        asyncTask.execute(getGroupsRequest);
    }

    /**
     * Gets the validation reply, or null when the invoke threw.
     */
    public interface ValidateCompletionHandler {
        void onCompletion(ValidateUserResponse object);
    }

    /**
     * Proxy for the validation function. The request bundles both emails, the token and the
     * identity ID.
     */
    public interface LambdaValidateUser {
        @LambdaFunction
        ValidateUserResponse windermierValidateUser(ValidateUserRequest validateUserRequest);
    }

    /**
     * Sends both email arguments, the token and the identity ID to the validation function. Unlike
     * most calls here it does not check isProviderValid first, so the invoker is built with
     * whatever credentials provider WacUserManager currently returns.
     */
    public static void validateUserWithProvider(String email, String token, String email2, String identityId, ValidateCompletionHandler completion) {
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", "Starting Validate User");
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");
        LambdaValidateUser lambdaValidateUser = LambdaInvokerFactory.builder()
                .context(MyApplication.getContext())
                .region(Regions.US_EAST_1)
                .credentialsProvider(WacUserManager.getInstance().getCredentialsProvider())
                .build()
                .build(LambdaValidateUser.class);

        ValidateUserRequest validateUserRequest = new ValidateUserRequest(email, token, email2, identityId);
        // Logs the two email arguments and the identity ID, but not the token.
        Log.d("NetworkCenter:", "Details:" + email);
        Log.d("NetworkCenter:", "Details:" + email2);
        Log.d("NetworkCenter:", "Details:" + identityId);
        AsyncTask<ValidateUserRequest, Void, ValidateUserResponse> asyncTask = new AsyncTask<ValidateUserRequest, Void, ValidateUserResponse>() {
            @Override
            protected ValidateUserResponse doInBackground(ValidateUserRequest... validateUserRequests) {
                try {
                    ValidateUserResponse validateUserResponse = lambdaValidateUser.windermierValidateUser(validateUserRequests[0]);
                    return validateUserResponse;
                } catch (Exception e) {
                    Log.e("Lambda:", "Failed to invoke Get Devices ", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ValidateUserResponse validateUserResponse) {
                if (validateUserResponse == null) {
                    Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                } else {
                    Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                }
                Log.d("NetworkCenter:", "|                                       |");
                Log.d("NetworkCenter:", "Validate result: " + validateUserResponse);
                Log.d("NetworkCenter:", "|                                       |");
                if (validateUserResponse == null) {
                    Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                } else {
                    Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                }
                completion.onCompletion(validateUserResponse);
            }
        };
        asyncTask.execute(validateUserRequest);
    }

    /**
     * Receives the update reply, or null when the invoke or the bitmap handling threw.
     */
    public interface UpdateDeviceCompletionHandler {
        void onCompletion(UpdateDeviceResponse object);
    }

    /**
     * Proxy for the device update function. Its reply exposes getObjectKey, which decides whether
     * the local image file is replaced.
     */
    public interface LambdaUpdateDevice {
        @LambdaFunction
        UpdateDeviceResponse windermierUpdateDevice(UpdateDeviceRequest getDevicesRequest);
    }

    /**
     * Renames a device and can upload a new image, then refreshes the local image file. objectKey
     * names the current local image, which is passed to FileUtils.deleteFile when the reply brings
     * a new key.
     */
    public static void requestToChangeDevice(String clientId, String name, String imageType, Bitmap image, String objectKey, UpdateDeviceCompletionHandler completion) {
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", "Starting Update Device with info:");
        Log.d("NetworkCenter:", "clientId: " + clientId + " name: " + name + " imageType: " + imageType);
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");

        if (!WacUserManager.getInstance().isProviderValid()) {
            return;
        }
        // Unlike the other Lambda calls, the invoker is built inside doInBackground. A failure
        // while building it is caught there and reported as a null result.
        AsyncTask<Void, Void, UpdateDeviceResponse> asyncTask = new AsyncTask<Void, Void, UpdateDeviceResponse>() {
            @Override
            protected UpdateDeviceResponse doInBackground(Void... strings) {
                try {

                    LambdaUpdateDevice lambdaUpdateDevice = LambdaInvokerFactory.builder()
                            .context(MyApplication.getContext())
                            .region(Regions.US_EAST_1)

                            .credentialsProvider(WacUserManager.getInstance().getCredentialsProvider())
                            .build()
                            .build(LambdaUpdateDevice.class);
                    // b64 stays null when no image is given, so the request's image field is null.
                    String b64 = null;
                    if (image != null) {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // PNG is lossless and Bitmap.compress ignores the quality value for it, so
                        // 100 has no effect. Base64.DEFAULT wraps the encoded text with a line
                        // break every 76 characters.
                        image.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                        byte[] byteArrayImage = byteArrayOutputStream.toByteArray();
                        b64 = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
                    }

                    UpdateDeviceRequest updateDeviceRequest = new UpdateDeviceRequest(WacUserManager.getInstance().getEmail(), clientId, name, imageType, b64);
                    MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "windermierUpdateDevice", "Update Device request info:clientId: " + clientId + " name: " + name + " imageType: " + imageType + " deviceImage: " + b64);
                    UpdateDeviceResponse updateDeviceResponse = lambdaUpdateDevice.windermierUpdateDevice(updateDeviceRequest);
                    // The local file is swapped only when an image was sent and the reply has a
                    // non-empty objectKey. In that case the old file named by objectKey is deleted
                    // and the bitmap is saved under the new key. A rename without an image leaves
                    // files alone.
                    if (image != null && updateDeviceResponse != null && !TextUtils.isEmpty(updateDeviceResponse.getObjectKey())) {
                        FileUtils.deleteFile(objectKey);
                        FileUtils.saveBitmapToFile(image, updateDeviceResponse.getObjectKey());
                    }
                    return updateDeviceResponse;
                } catch (Exception e) {
                    Log.e("Lambda:", "Failed to invoke requestToChangeDevice:", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(UpdateDeviceResponse jsonObject) {
                MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "windermierUpdateDevice", "Update Device response from cloud:" + jsonObject);
                if (jsonObject == null) {
                    Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                } else {
                    Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                }
                Log.d("NetworkCenter:", "|                                       |");
                Log.d("NetworkCenter:", "Update Device result: " + jsonObject);
                Log.d("NetworkCenter:", "|                                       |");
                if (jsonObject == null) {
                    Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                } else {
                    Log.d("NetworkCenter:", "Update Device result: " + new Gson().toJson(jsonObject));
                    Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                }

                if (completion != null) {
                    completion.onCompletion(jsonObject);
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * true only when the reply arrived and the shared-device table was synced.
     */
    public interface GetSharedDevicesCompletionHandler {
        void onCompletion(boolean success);
    }

    /**
     * Proxy for the shared-device list function, sent the user's email.
     */
    public interface LambdaGetSharedDevices {
        @LambdaFunction
        GetSharedDevicesResponse windermierGetMySharedDevices(GetSharedDevicesRequest getSharedDevicesRequest);
    }

    /**
     * Fetches the shared-device records for the user's email and copies them into Realm's
     * SharedDeviceObject table. Matching rows are replaced and rows no longer returned are
     * deleted. An invalid provider or a swallowed IllegalArgumentException means no callback.
     */
    public static void requestToGetSharedDevices(GetSharedDevicesCompletionHandler completion) {
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", "Starting Get Shared Devices");
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");
        try {
            if (!WacUserManager.getInstance().isProviderValid()) {
                return;
            }
            LambdaGetSharedDevices lambdaGetSharedDevices = LambdaInvokerFactory.builder()
                    .context(MyApplication.getContext())
                    .region(Regions.US_EAST_1)
                    .credentialsProvider(WacUserManager.getInstance().getCredentialsProvider())
                    .build()
                    .build(LambdaGetSharedDevices.class);

            GetSharedDevicesRequest getSharedDevicesRequest = new GetSharedDevicesRequest(WacUserManager.getInstance().getEmail());
            AsyncTask<GetSharedDevicesRequest, Void, GetSharedDevicesResponse> asyncTask = new AsyncTask<GetSharedDevicesRequest, Void, GetSharedDevicesResponse>() {
                @Override
                protected GetSharedDevicesResponse doInBackground(GetSharedDevicesRequest... getSharedDevicesRequests) {
                    try {
                        MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "windermierGetMySharedDevices", "Get Shared Devices request");
                        GetSharedDevicesResponse getSharedDevicesResponse = lambdaGetSharedDevices.windermierGetMySharedDevices(getSharedDevicesRequests[0]);
                        return getSharedDevicesResponse;
                    } catch (Exception ex) {
                        // This catch does not log the exception; the caller only sees false.
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(GetSharedDevicesResponse jsonObject) {
                    MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "windermierGetMySharedDevices", "Get Shared Devices response from cloud:" + jsonObject);
                    if (jsonObject == null) {
                        Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                    } else {
                        Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                    }
                    Log.d("NetworkCenter:", "|                                       |");
                    Log.d("NetworkCenter:", "Get Shared Devices result: " + jsonObject);
                    Log.d("NetworkCenter:", "|                                       |");
                    if (jsonObject == null) {
                        Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                    } else {
                        Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                    }

                    if (jsonObject == null) {
                        completion.onCompletion(false);
                        return;
                    }

                    Realm realm = Realm.getDefaultInstance();
                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            List<SharedDeviceObject> allPrevious = new ArrayList<>(realm.where(SharedDeviceObject.class).findAll());

                            List<SharedDeviceObject> devices = jsonObject.getItems();
                            for (SharedDeviceObject deviceObject : devices) {
                                // Rows are matched on the composite clientIdAndRecipient value,
                                // built as clientId + "|" + recipient. Example: client c1 shared
                                // with r1 matches key c1|r1, so one device shared with two
                                // recipients is stored as two rows.
                                SharedDeviceObject save = realm.where(SharedDeviceObject.class).equalTo("clientIdAndRecipient", deviceObject.realmGet$clientId() + "|" + deviceObject.realmGet$recipient()).findFirst();

                                if (save != null) {
                                    allPrevious.remove(save);
                                }

                                // New unmanaged copy of all ten fields. copyToRealmOrUpdate
                                // overwrites the stored row that has the same primary key.
                                SharedDeviceObject sharedDeviceObject = new SharedDeviceObject(deviceObject.realmGet$clientId(), deviceObject.realmGet$activated(), deviceObject.realmGet$code(), deviceObject.realmGet$federatedIdentity(), deviceObject.realmGet$recipient(), deviceObject.realmGet$recipientName(), deviceObject.realmGet$sender(), deviceObject.realmGet$senderName(), deviceObject.realmGet$sharingEnabled(), deviceObject.realmGet$recipientUsername());
                                realm.copyToRealmOrUpdate(sharedDeviceObject);

                            }


                            // Every unmatched stored record is deleted; there is no local-entry
                            // exception like the one for devices.
                            for (SharedDeviceObject item : allPrevious) {
                                item.deleteFromRealm();
                            }

                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            Log.d("Lambda:", "Success saving Shared Devices with Realm");
                            if (!realm.isClosed()) {
                                realm.close();
                            }
                            completion.onCompletion(true);
                        }
                    }, new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                            Log.d("Lambda:", "Failed to save Shared Devices with Realm");
                            if (!realm.isClosed()) {
                                realm.close();
                            }
                            completion.onCompletion(false);
                        }
                    });
                }
            };
            asyncTask.execute(getSharedDevicesRequest);
        } catch (IllegalArgumentException ex) {
        }
    }

    /**
     * Receives the reply's code, or null when the invoke failed.
     */
    public interface ShareDevicesCompletionHandler {
        void onCompletion(String object);
    }

    /**
     * Proxy for the share function. The request carries the sender's username and email plus the
     * recipient's email, name and device list.
     */
    public interface LambdaShareDevices {
        @LambdaFunction
        ShareDevicesResponse windermierShareDevice(ShareDevicesRequest shareDevicesRequest);
    }

    /**
     * Shares a list of device IDs with a recipient given by email and display name. email and
     * devices must be non-null, because the opening log lines dereference them before the provider
     * check.
     */
    public static void requestToShareDevicesToUser(String email, String name, ArrayList<String> devices, ShareDevicesCompletionHandler completion) {
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", "Starting Request to share devices with info:");
        Log.d("NetworkCenter:", "Email: " + email.toLowerCase(Locale.ROOT) + " Name: " + name + " Devices:" + devices.toString());
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");

        if (!WacUserManager.getInstance().isProviderValid()) {
            return;
        }
        LambdaShareDevices lambdaShareDevices = LambdaInvokerFactory.builder()
                .context(MyApplication.getContext())
                .region(Regions.US_EAST_1)

                .credentialsProvider(WacUserManager.getInstance().getCredentialsProvider())
                .build()
                .build(LambdaShareDevices.class);

        // Sender username and email come from WacUserManager. The recipient email is lower-cased
        // with Locale.ROOT, so rules of the device locale, such as the Turkish dotless i, cannot
        // change it, and "ABC" and "abc" name the same recipient.
        ShareDevicesRequest shareDevicesRequest = new ShareDevicesRequest(WacUserManager.getInstance().getUsername(), WacUserManager.getInstance().getEmail(), email.toLowerCase(Locale.ROOT), name, devices);
        AsyncTask<ShareDevicesRequest, Void, ShareDevicesResponse> asyncTask = new AsyncTask<ShareDevicesRequest, Void, ShareDevicesResponse>() {
            @Override
            protected ShareDevicesResponse doInBackground(ShareDevicesRequest... shareDevicesRequests) {
                try {
                    MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "windermierShareDevice", "requestToShareDevicesToUser request with info:recipientEmail: " + email + ",recipientName: " + name + ",Devices:" + devices.toString());
                    ShareDevicesResponse shareDevicesResponse = lambdaShareDevices.windermierShareDevice(shareDevicesRequests[0]);
                    return shareDevicesResponse;
                } catch (Exception e) {
                    Log.e("Lambda:", "Failed to invoke Share Devices ", e);
                    return null;

                }
            }

            @Override
            protected void onPostExecute(ShareDevicesResponse jsonObject) {
                MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "windermierShareDevice", "requestToShareDevicesToUser response:" + jsonObject);
                if (jsonObject == null) {
                    Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                } else {
                    Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                }
                Log.d("NetworkCenter:", "|                                       |");
                Log.d("NetworkCenter:", "Get Shared Devices result: " + jsonObject);
                Log.d("NetworkCenter:", "|                                       |");
                if (jsonObject == null) {
                    Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                } else {
                    Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                }
                if (jsonObject == null) {
                    completion.onCompletion(null);
                    return;
                }
                // Only the reply's code reaches the caller; the response's other fields are
                // dropped.
                completion.onCompletion(jsonObject.getCode());
            }
        };
        asyncTask.execute(shareDevicesRequest);
    }


    /**
     * The revocation list itself is the payload, so it is serialised as a JSON array of string
     * maps.
     */
    public interface LambdaRevokeDevices {
        @LambdaFunction
        RevokeDevicesResponse windermierRevokeSharedDevices(ArrayList<HashMap<String, String>> revokeSharedDevices);
    }

    /**
     * Receives the reply's message text, or null when the invoke failed.
     */
    public interface RevokeDevicesCompletionHandler {
        void onCompletion(String object);
    }

    /**
     * Sends the caller's list of string maps unchanged. This method never reads the map keys, so
     * their meaning is whatever the caller builds. devices must be non-null because it is logged
     * with toString() first.
     */
    public static void requestToRevokeDevicesToUser(ArrayList<HashMap<String, String>> devices, RevokeDevicesCompletionHandler completion) {
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", "Starting Request to revoke devices with info:");
        Log.d("NetworkCenter:", "Devices:" + devices.toString());
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");

        if (!WacUserManager.getInstance().isProviderValid()) {
            return;
        }
        LambdaRevokeDevices lambdaRevokeDevices = LambdaInvokerFactory.builder()
                .context(MyApplication.getContext())
                .region(Regions.US_EAST_1)

                .credentialsProvider(WacUserManager.getInstance().getCredentialsProvider())
                .build()
                .build(LambdaRevokeDevices.class);

        AsyncTask<ArrayList<HashMap<String, String>>, Void, RevokeDevicesResponse> asyncTask = new AsyncTask<ArrayList<HashMap<String, String>>, Void, RevokeDevicesResponse>() {
            @Override
            protected RevokeDevicesResponse doInBackground(ArrayList<HashMap<String, String>>... invokerRequests) {
                try {
                    MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "windermierRevokeSharedDevices", "Starting Request to revoke devices with info:Devices:" + devices.toString());

                    RevokeDevicesResponse revokeDevicesResponse = lambdaRevokeDevices.windermierRevokeSharedDevices(invokerRequests[0]);
                    return revokeDevicesResponse;
                } catch (Exception e) {
                    Log.e("Lambda:", "Failed to invoke revoke Devices ", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(RevokeDevicesResponse jsonObject) {
                MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "windermierRevokeSharedDevices", "Revoke Shared Devices result from cloud: " + jsonObject);
                if (jsonObject == null) {
                    Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                } else {
                    Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                }
                Log.d("NetworkCenter:", "|                                       |");
                Log.d("NetworkCenter:", "Revoke Shared Devices result: " + jsonObject);
                Log.d("NetworkCenter:", "|                                       |");
                if (jsonObject == null) {
                    Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                } else {
                    Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                }
                if (jsonObject == null) {
                    completion.onCompletion(null);
                } else {
                    completion.onCompletion(jsonObject.getMessage());
                }
            }

        };
        asyncTask.execute(devices);
    }

    /**
     * Used by both image downloads and by uploadLogFileToCloud. Image downloads report success
     * with the final file's absolute path, a log upload reports success with a null path, and any
     * failure reports false with null.
     */
    public interface DownloadImageCompletionHandler {
        void onCompletion(boolean success, String path);
    }

    /**
     * Downloads the device's image from its bucketKey and objectKey into a temporary file and
     * renames it to the object key when complete, reporting the final path. An invalid provider
     * returns with no callback.
     */
    public static void downloadImageFromS3ForObject(DeviceObject deviceObject, DownloadImageCompletionHandler completion) {

        if (!WacUserManager.getInstance().isProviderValid()) {
            return;
        }
        Log.d("NetworkCenter:", "downloadImageFromS3ForObject: device obj name=" + deviceObject.realmGet$deviceName());
        // Built from the app's bundled AWS configuration. The S3 client uses the user's
        // credentials provider, and the TransferUtility ties both to the application context.
        AWSConfiguration configuration = new AWSConfiguration(MyApplication.getContext());


        AmazonS3Client s3 = new AmazonS3Client(WacUserManager.getInstance().getCredentialsProvider());

        TransferUtility transferUtility = TransferUtility.builder()
                .context(MyApplication.getContext())
                .awsConfiguration(configuration)
                .s3Client(s3)
                .build();

        // The temp_ prefix keeps a partial download from appearing under the real name. Example:
        // object key k downloads to temp_k and becomes k only after COMPLETED.
        File f = FileUtils.createFile("temp_" + deviceObject.realmGet$objectKey());
        TransferObserver observer = transferUtility.download(deviceObject.realmGet$bucketKey(), deviceObject.realmGet$objectKey(), f);

        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");
                Log.d("NetworkCenter:", "|                                       |");
                Log.d("NetworkCenter:", "Download Image State Change: " + state.toString() + " device name=" + deviceObject.getDeviceName());
                Log.d("NetworkCenter:", "|                                       |");
                Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");
                MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "downloadImageFromS3ForObject", "Download Image request State Change: " + state.toString());
                // onStateChanged fires for every state change, but only COMPLETED acts; states
                // such as IN_PROGRESS or WAITING are only logged.
                if (TransferState.COMPLETED == state) {
                    // If the Realm object was deleted, or its Realm closed, during the download,
                    // isValid is false. No completion is sent and the temp file stays in place.
                    if (deviceObject.isValid()) {
                        File realFileName = FileUtils.createFile(deviceObject.getObjectKey());
                        // renameTo returns false when the move fails, and the caller then gets
                        // false with no path even though the bytes were downloaded.
                        if (f.renameTo(realFileName)) {
                            completion.onCompletion(true, realFileName.getAbsolutePath());
                        } else {
                            completion.onCompletion(false, null);
                        }

                    }
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Float division, then truncation: 512 of 2048 bytes gives 25. A bytesTotal of 0
                // makes the quotient NaN or infinity, which casts to 0 or Integer.MAX_VALUE; the
                // value is only logged.
                int percentage = (int) (bytesCurrent / (float) bytesTotal * 100.0f);
                Log.d("NetworkCenter:", "   ID:" + id + "   bytesCurrent: " + bytesCurrent + "   bytesTotal: " + bytesTotal + " " + percentage + "%");
            }

            @Override
            public void onError(int id, Exception ex) {
                Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                Log.d("NetworkCenter:", "|                                       |");
                Log.d("NetworkCenter:", "Download Image Error: " + ex.getLocalizedMessage());
                Log.d("NetworkCenter:", "|                                       |");
                Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "downloadImageFromS3ForObject", "Download Image response Error: " + ex.getLocalizedMessage());
                completion.onCompletion(false, null);
            }
        });
    }

    /**
     * Uploads MFDebugLog.txt from the log directory to LOG_BUCKET under a new key for each upload.
     * Unlike the downloads it does not check isProviderValid. A missing file, a setup exception
     * and a transfer error all report false, and completion may be null.
     */
    public static void uploadLogFileToCloud(DownloadImageCompletionHandler completion) {
        File logFile = new File(MyToCloudLogManager.getLogPath(), "MFDebugLog.txt");
        // isFile already implies exists, so a missing path and a directory both return false at
        // once.
        if (!logFile.isFile() || !logFile.exists()) {
            if (completion != null) {
                completion.onCompletion(false, null);
            }
            return;
        }
        try {
            AWSConfiguration configuration = new AWSConfiguration(MyApplication.getContext());
            AmazonS3Client s3 = new AmazonS3Client(WacUserManager.getInstance().getCredentialsProvider());
            TransferUtility transferUtility = TransferUtility.builder()
                    .context(MyApplication.getContext())
                    .awsConfiguration(configuration)
                    .s3Client(s3)
                    .build();

            // The File is rebuilt from the same directory and name as logFile. The key is
            // LOGKEY_FORMAT filled with the email and the current millisecond count.
            TransferObserver observer = transferUtility.upload(LOG_BUCKET, String.format(LOGKEY_FORMAT, WacUserManager.getInstance().getEmail(), String.valueOf(System.currentTimeMillis())), new File(MyToCloudLogManager.getLogPath(), "MFDebugLog.txt"));

            observer.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int i, TransferState transferState) {
                    Log.d("NetworkCenter:", "uploadLogFileToCloud  State Change: " + transferState);
                    // Success is reported with a null path because nothing is stored locally;
                    // every other state is only logged.
                    if (TransferState.COMPLETED == transferState) {
                        if (completion != null) {
                            completion.onCompletion(true, null);
                        }
                    }

                }

                @Override
                public void onProgressChanged(int i, long l, long l1) {
                    // Same truncated percentage as the image download, with l as bytes sent and l1
                    // as the total.
                    int percentage = (int) (l / (float) l1 * 100.0f);
                    Log.d("NetworkCenter:", "   ID:" + i + "   bytesCurrent: " + l + "   bytesTotal: " + l1 + " " + percentage + "%");
                }

                @Override
                public void onError(int i, Exception e) {
                    Log.d("NetworkCenter:", "uploadLogFileToCloud Error: " + e.getLocalizedMessage());
                    if (completion != null) {
                        completion.onCompletion(false, null);
                    }
                }
            });

        } catch (Exception ex) {
            if (completion != null) {
                completion.onCompletion(false, null);
            }
        }
    }

    /**
     * Sets the CloudLogSwitchState preference from whether an object keyed by the user's email
     * exists in LOG_BUCKET. A completed download writes true and a transfer error writes false;
     * the downloaded file's contents are never read.
     */
    public static void downloadCloudLogFromS3() {

        if (!WacUserManager.getInstance().isProviderValid()) {
            return;
        }
        AWSConfiguration configuration = new AWSConfiguration(MyApplication.getContext());


        AmazonS3Client s3 = new AmazonS3Client(WacUserManager.getInstance().getCredentialsProvider());

        TransferUtility transferUtility = TransferUtility.builder()
                .context(MyApplication.getContext())
                .awsConfiguration(configuration)
                .s3Client(s3)
                .build();

        // The local target is named email + "cloudSwiState", the same name on every call.
        File f = FileUtils.createFile(WacUserManager.getInstance().getEmail() + "cloudSwiState");
        TransferObserver observer = transferUtility.download(LOG_BUCKET, WacUserManager.getInstance().getEmail(), f);

        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {

                // Other states leave the preference unchanged, so until the transfer completes or
                // fails the earlier value stays in place.
                if (TransferState.COMPLETED == state) {

                    PrefUtils.writeBoolean("CloudLogSwitchState", true);

                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                int percentage = (int) (bytesCurrent / (float) bytesTotal * 100.0f);
                Log.d("NetworkCenter:", "   ID:" + id + "   bytesCurrent: " + bytesCurrent + "   bytesTotal: " + bytesTotal + " " + percentage + "%");
            }

            @Override
            public void onError(int id, Exception ex) {
                // A missing object or any other transfer failure turns the switch off.
                PrefUtils.writeBoolean("CloudLogSwitchState", false);
            }
        });
    }

    /**
     * Does the same as downloadCloudLogFromS3: the same bucket, key and local file, with true
     * written on completion and false on error.
     */
    public static void downloadCloudLogSwitchStateFromS3() {

        if (!WacUserManager.getInstance().isProviderValid()) {
            return;
        }
        AWSConfiguration configuration = new AWSConfiguration(MyApplication.getContext());


        AmazonS3Client s3 = new AmazonS3Client(WacUserManager.getInstance().getCredentialsProvider());

        TransferUtility transferUtility = TransferUtility.builder()
                .context(MyApplication.getContext())
                .awsConfiguration(configuration)
                .s3Client(s3)
                .build();

        File f = FileUtils.createFile(WacUserManager.getInstance().getEmail() + "cloudSwiState");
        TransferObserver observer = transferUtility.download(LOG_BUCKET, WacUserManager.getInstance().getEmail(), f);

        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {

                if (TransferState.COMPLETED == state) {
                    PrefUtils.writeBoolean("CloudLogSwitchState", true);
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                int percentage = (int) (bytesCurrent / (float) bytesTotal * 100.0f);
                Log.d("NetworkCenter:", "   ID:" + id + "   bytesCurrent: " + bytesCurrent + "   bytesTotal: " + bytesTotal + " " + percentage + "%");
            }

            @Override
            public void onError(int id, Exception ex) {
                PrefUtils.writeBoolean("CloudLogSwitchState", false);
            }
        });
    }

    /**
     * Group version of the device image download, using the group's bucketKey and objectKey. The
     * temp-then-rename steps and callbacks are the same, except that errors are logged only
     * locally, not to the cloud log.
     */
    public static void downloadImageFromS3ForObject(GroupObject deviceObject, DownloadImageCompletionHandler completion) {
        if (!WacUserManager.getInstance().isProviderValid()) {
            return;
        }
        Log.d("NetworkCenter:", "downloadImageFromS3ForObject: group obj name=" + deviceObject.getGroupName());
        AWSConfiguration configuration = new AWSConfiguration(MyApplication.getContext());


        AmazonS3Client s3 = new AmazonS3Client(WacUserManager.getInstance().getCredentialsProvider());

        TransferUtility transferUtility = TransferUtility.builder()
                .context(MyApplication.getContext())
                .awsConfiguration(configuration)
                .s3Client(s3)
                .build();
        File f = FileUtils.createFile("temp_" + deviceObject.getObjectKey());
        TransferObserver observer = transferUtility.download(deviceObject.getBucketKey(), deviceObject.getObjectKey(), f);

        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");
                Log.d("NetworkCenter:", "|                                       |");
                Log.d("NetworkCenter:", "Download Image State Change: " + state.toString());
                Log.d("NetworkCenter:", "|                                       |");
                Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");
                MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "downloadImageFromS3ForObject", "Download Image State Change: " + state.toString());
                if (TransferState.COMPLETED == state) {
                    // isValid guards against the group row being deleted or its Realm closed
                    // during the download; when it is false, no completion is sent.
                    if (deviceObject.isValid()) {
                        File realFileName = FileUtils.createFile(deviceObject.getObjectKey());
                        if (f.renameTo(realFileName)) {
                            completion.onCompletion(true, realFileName.getAbsolutePath());
                        } else {
                            completion.onCompletion(false, null);
                        }

                    }
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                int percentage = (int) (bytesCurrent / (float) bytesTotal * 100.0f);
                Log.d("NetworkCenter:", "   ID:" + id + "   bytesCurrent: " + bytesCurrent + "   bytesTotal: " + bytesTotal + " " + percentage + "%");
            }

            @Override
            public void onError(int id, Exception ex) {
                Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                Log.d("NetworkCenter:", "|                                       |");
                Log.d("NetworkCenter:", "Download Image Error: " + ex.getLocalizedMessage());
                Log.d("NetworkCenter:", "|                                       |");
                Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                completion.onCompletion(false, null);
            }
        });
    }

    /**
     * Receives the FAQ items, or null when the invoke failed.
     */
    public interface GetFAQsCompletionHandler {
        void onCompletion(ArrayList<FAQsResponse.FAQObject> faqs);
    }

    /**
     * No-argument proxy for the FAQ function; getItems on its reply holds the list handed to the
     * caller.
     */
    public interface LambdaGetFAQs {
        @LambdaFunction
        FAQsResponse windermierGetFAQ();
    }

    /**
     * Fetches FAQs without checking isProviderValid, so it runs with whatever credentials provider
     * is current. Every invoke outcome reaches the completion, with null on failure.
     */
    public static void requestToGetFAQs(GetFAQsCompletionHandler completion) {
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", "Starting Request to get FAQs");
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");

        LambdaGetFAQs lambdaGetFAQs = LambdaInvokerFactory.builder()
                .context(MyApplication.getContext())
                .region(Regions.US_EAST_1)
                .credentialsProvider(WacUserManager.getInstance().getCredentialsProvider())
                .build()
                .build(LambdaGetFAQs.class);

        AsyncTask<Void, Void, FAQsResponse> asyncTask = new AsyncTask<Void, Void, FAQsResponse>() {
            @Override
            protected FAQsResponse doInBackground(Void... voids) {
                try {
                    MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "windermierGetFAQ", "Get FAQs request");
                    FAQsResponse faqsResponse = lambdaGetFAQs.windermierGetFAQ();
                    return faqsResponse;
                } catch (Exception ex) {
                    Log.e("Lambda:", "Failed to invoke Get FAQs ", ex);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(FAQsResponse FAQsResponse) {
                MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "windermierGetFAQ", "Get FAQs response: " + new Gson().toJson(FAQsResponse));

                if (FAQsResponse == null) {
                    Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                } else {
                    Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                }
                Log.d("NetworkCenter:", "|                                       |");
                Log.d("NetworkCenter:", "Get FAQs Response: " + new Gson().toJson(FAQsResponse));
                Log.d("NetworkCenter:", "|                                       |");
                if (FAQsResponse == null) {
                    Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                } else {
                    Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                }

                if (FAQsResponse == null) {
                    completion.onCompletion(null);
                    return;
                }
                completion.onCompletion(FAQsResponse.getItems());
            }
        };
        asyncTask.execute();
    }

    /**
     * Receives the stored group read back from Realm, or null when the invoke failed or no row
     * with the returned ID is found.
     */
    public interface CreateGroupCompletionHandler {
        void onCompletion(GroupObject object);
    }

    /**
     * Proxy for the create-group function. The request carries the user's email and the group
     * name, and the reply supplies getGroupId and getGroupName.
     */
    public interface LambdaCreateGroup {
        @LambdaFunction
        CreateGroupResponse windermierCreateGroup(CreateGroupRequest createGroupRequest);
    }

    /**
     * Creates a named group in the cloud for the user's email, stores a local GroupObject with the
     * returned ID and name, and hands back the stored object. An invalid provider returns with no
     * callback.
     */
    public static void requestToCreateGroup(String groupName, CreateGroupCompletionHandler completion) {
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", " Starting Request to Create Group:");
        Log.d("NetworkCenter:", "Code: " + groupName);
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");

        if (!WacUserManager.getInstance().isProviderValid()) {
            return;
        }
        LambdaCreateGroup lambdaCreateGroup = LambdaInvokerFactory.builder()
                .context(MyApplication.getContext())
                .region(Regions.US_EAST_1)
                .credentialsProvider(WacUserManager.getInstance().getCredentialsProvider())
                .build()
                .build(LambdaCreateGroup.class);

        CreateGroupRequest createGroupRequest = new CreateGroupRequest(WacUserManager.getInstance().getEmail(), groupName);
        AsyncTask<CreateGroupRequest, Void, CreateGroupResponse> asyncTask = new AsyncTask<CreateGroupRequest, Void, CreateGroupResponse>() {
            @Override
            protected CreateGroupResponse doInBackground(CreateGroupRequest... createGroupRequests) {
                try {
                    MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "windermierCreateGroup", "Create Group request: deviceName:" + groupName);
                    CreateGroupResponse createResponse = lambdaCreateGroup.windermierCreateGroup(createGroupRequests[0]);
                    return createResponse;
                } catch (Exception ex) {
                    Log.e("Lambda:", "Failed to invoke Create Group ", ex);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(CreateGroupResponse createGroupResponse) {
                MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "windermierCreateGroup", "Create Group response:" + createGroupResponse);
                if (createGroupResponse == null) {
                    Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                } else {
                    Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                }
                Log.d("NetworkCenter:", "|                                       |");
                Log.d("NetworkCenter:", " Create Group Response: " + createGroupResponse);
                Log.d("NetworkCenter:", "|                                       |");
                if (createGroupResponse == null) {
                    Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                } else {
                    Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                }

                if (createGroupResponse == null) {
                    completion.onCompletion(null);
                    return;
                }
                // A reply whose groupId is null or empty falls through without any completion
                // call.
                if (createGroupResponse != null && !TextUtils.isEmpty(createGroupResponse.getGroupId())) {
                    Realm realm = Realm.getDefaultInstance();
                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Stored with only groupId and groupName; the email, bucketKey and
                            // objectKey slots stay null until a later getGroups sync rewrites the
                            // row from the cloud list.
                            GroupObject deviceObject = new GroupObject(createGroupResponse.getGroupId(), null, createGroupResponse.getGroupName(), null, null);
                            realm.copyToRealmOrUpdate(deviceObject);

                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            Log.d("Lambda:", "Success saving Groups with Realm");
                            // Read on the main-thread Realm after the commit and passed out before
                            // close() runs, so the caller receives a managed object.
                            GroupObject groupObject = realm.where(GroupObject.class).equalTo("groupId", createGroupResponse.getGroupId()).findFirst();
                            completion.onCompletion(groupObject);
                            if (!realm.isClosed()) {
                                realm.close();
                            }
                        }
                    }, new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                            Log.d("Lambda:", "Failed to save Groups with Realm");
                            // After a failed save the row is normally absent, so groupObject is
                            // null unless an earlier sync already stored that ID.
                            GroupObject groupObject = realm.where(GroupObject.class).equalTo("groupId", createGroupResponse.getGroupId()).findFirst();

                            completion.onCompletion(groupObject);
                            if (!realm.isClosed()) {
                                realm.close();
                            }
                        }
                    });

                }
            }
        };
        asyncTask.execute(createGroupRequest);
    }

    /**
     * Also used by requestToDeleteDevicesFromGroup. true only means a non-null reply came back;
     * the reply's contents are not checked.
     */
    public interface AddDevicesToGroupCompletionHandler {
        void onCompletion(boolean success);
    }

    /**
     * Proxy for the add-to-group function. The request pairs the group ID with the caller's string
     * map of devices.
     */
    public interface LambdaAddDevicesToGroup {
        @LambdaFunction
        AddDevicesToGroupResponse windermierAddDeviceToGroup(AddDevicesToGroupRequest addDevicesToGroupRequest);
    }

    /**
     * Sends a group ID and a string map of devices to the add function, with the map as the caller
     * built it. Realm is not updated here, so local group membership changes only through other
     * code.
     */
    public static void requestToAddDevicesToGroup(String groupId, HashMap<String, String> devices, AddDevicesToGroupCompletionHandler completion) {
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", " Starting Request to add devices to Group:");
        Log.d("NetworkCenter:", " GroupID: " + groupId + " Devices: " + devices);
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");

        if (!WacUserManager.getInstance().isProviderValid()) {
            return;
        }
        LambdaAddDevicesToGroup lambdaAddDevicesToGroup = LambdaInvokerFactory.builder()
                .context(MyApplication.getContext())
                .region(Regions.US_EAST_1)
                .credentialsProvider(WacUserManager.getInstance().getCredentialsProvider())
                .build()
                .build(LambdaAddDevicesToGroup.class);

        AddDevicesToGroupRequest addDevicesToGroupRequest = new AddDevicesToGroupRequest(groupId, devices);
        AsyncTask<AddDevicesToGroupRequest, Void, AddDevicesToGroupResponse> asyncTask = new AsyncTask<AddDevicesToGroupRequest, Void, AddDevicesToGroupResponse>() {
            @Override
            protected AddDevicesToGroupResponse doInBackground(AddDevicesToGroupRequest... addDevicesToGroupRequests) {
                try {
                    MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "windermierAddDeviceToGroup", " Add devices to Group request: GroupID: " + groupId + " Devices: " + devices);
                    AddDevicesToGroupResponse addDevicesToGroupResponse = lambdaAddDevicesToGroup.windermierAddDeviceToGroup(addDevicesToGroupRequests[0]);
                    return addDevicesToGroupResponse;
                } catch (Exception ex) {
                    Log.e("Lambda:", "Failed to invoke Add Devices to Group ", ex);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(AddDevicesToGroupResponse addDevicesToGroupResponse) {
                MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "windermierAddDeviceToGroup", "Add Devices to Group response: " + addDevicesToGroupResponse);

                if (addDevicesToGroupResponse == null) {
                    Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                } else {
                    Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                }
                Log.d("NetworkCenter:", "|                                       |");
                Log.d("NetworkCenter:", " Add Devices to Group Response: " + addDevicesToGroupResponse);
                Log.d("NetworkCenter:", "|                                       |");
                if (addDevicesToGroupResponse == null) {
                    Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                } else {
                    Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                }

                if (addDevicesToGroupResponse == null) {
                    completion.onCompletion(false);
                    return;
                }
                completion.onCompletion(true);
            }
        };
        asyncTask.execute(addDevicesToGroupRequest);
    }

    /**
     * Declares an org.json JSONObject return type; the reply is only tested for null, never read.
     */
    public interface LambdaRemoveDevicesFromGroup {
        @LambdaFunction
        JSONObject windermierRemoveDevicesFromGroup(RemoveDevicesFromGroupRequest removeDevicesFromGroupRequest);
    }

    /**
     * Removes a list of device IDs from a group in the cloud and reports whether any reply came
     * back. Local Realm data is not changed here.
     */
    public static void requestToDeleteDevicesFromGroup(String groupId, ArrayList<String> devices, AddDevicesToGroupCompletionHandler completion) {
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", " Starting Request to remove devices from Group:");
        Log.d("NetworkCenter:", " GroupID: " + groupId + " Devices: " + devices);
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");

        if (!WacUserManager.getInstance().isProviderValid()) {
            return;
        }
        LambdaRemoveDevicesFromGroup lambdaRemoveDevicesFromGroup = LambdaInvokerFactory.builder()
                .context(MyApplication.getContext())
                .region(Regions.US_EAST_1)
                .credentialsProvider(WacUserManager.getInstance().getCredentialsProvider())
                .build()
                .build(LambdaRemoveDevicesFromGroup.class);

        RemoveDevicesFromGroupRequest removeDevicesFromGroupRequest = new RemoveDevicesFromGroupRequest(groupId, devices);
        AsyncTask<RemoveDevicesFromGroupRequest, Void, JSONObject> asyncTask = new AsyncTask<RemoveDevicesFromGroupRequest, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(RemoveDevicesFromGroupRequest... removeDevicesFromGroupRequests) {
                try {
                    MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "windermierRemoveDevicesFromGroup", "Remove devices from Group request: GroupID: " + groupId + " Devices: " + devices);
                    JSONObject deleteResponse = lambdaRemoveDevicesFromGroup.windermierRemoveDevicesFromGroup(removeDevicesFromGroupRequests[0]);
                    return deleteResponse;
                } catch (Exception ex) {
                    Log.e("Lambda:", "Failed to invoke Remove Devices from Group ", ex);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "windermierRemoveDevicesFromGroup", " Remove Devices from Group response: " + jsonObject);

                if (jsonObject == null) {
                    Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                } else {
                    Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                }
                Log.d("NetworkCenter:", "|                                       |");
                Log.d("NetworkCenter:", " Remove Devices from Group Response: " + jsonObject);
                Log.d("NetworkCenter:", "|                                       |");
                if (jsonObject == null) {
                    Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                } else {
                    Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                }

                if (jsonObject == null) {
                    completion.onCompletion(false);
                    return;
                }
                completion.onCompletion(true);
            }
        };
        asyncTask.execute(removeDevicesFromGroupRequest);
    }

    /**
     * true when the delete call returned any non-null string.
     */
    public interface DeleteGroupCompletionHandler {
        void onCompletion(boolean success);
    }

    /**
     * Returns the reply as a plain String; any non-null string counts as success, whatever its
     * text.
     */
    public interface LambdaDeleteGroup {
        @LambdaFunction
        String windermierDeleteGroup(DeleteGroupRequest deleteGroupRequest);
    }

    /**
     * Deletes a group for the user's email in the cloud. Realm is not touched, so the stored
     * GroupObject remains until a later getGroups sync prunes it.
     */
    public static void requestToDeleteGroup(String groupId, DeleteGroupCompletionHandler completion) {
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", " Starting Request to Delete Group:");
        Log.d("NetworkCenter:", " GroupID: " + groupId);
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");

        if (!WacUserManager.getInstance().isProviderValid()) {
            return;
        }
        LambdaDeleteGroup lambdaDeleteGroup = LambdaInvokerFactory.builder()
                .context(MyApplication.getContext())
                .region(Regions.US_EAST_1)
                .credentialsProvider(WacUserManager.getInstance().getCredentialsProvider())
                .build()
                .build(LambdaDeleteGroup.class);

        DeleteGroupRequest deleteGroupRequest = new DeleteGroupRequest(WacUserManager.getInstance().getEmail(), groupId);
        AsyncTask<DeleteGroupRequest, Void, String> asyncTask = new AsyncTask<DeleteGroupRequest, Void, String>() {
            @Override
            protected String doInBackground(DeleteGroupRequest... deleteGroupRequests) {
                try {
                    MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "windermierDeleteGroup", "Delete Group request: GroupID: " + groupId);
                    String message = lambdaDeleteGroup.windermierDeleteGroup(deleteGroupRequests[0]);
                    return message;
                } catch (Exception ex) {
                    Log.e("Lambda:", "Failed to invoke Remove Devices from Group ", ex);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String jsonObject) {
                MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "windermierDeleteGroup", "Delete Group response: " + jsonObject);
                if (jsonObject == null) {
                    Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                } else {
                    Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                }
                Log.d("NetworkCenter:", "|                                       |");
                Log.d("NetworkCenter:", " Delete Group Response: " + jsonObject);
                Log.d("NetworkCenter:", "|                                       |");
                if (jsonObject == null) {
                    Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                } else {
                    Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                }

                if (jsonObject == null) {
                    completion.onCompletion(false);
                    return;
                }
                completion.onCompletion(true);
            }
        };
        asyncTask.execute(deleteGroupRequest);
    }

    /**
     * true when a non-null reply came back from the update function.
     */
    public interface UpdateGroupDevicesCompletionHandler {
        void onCompletion(boolean success);
    }

    /**
     * Takes a Gson JsonObject, so the payload sent is that object's JSON.
     */
    public interface LambdaUpdateGroupDevices {
        @LambdaFunction
        UpdateGroupDevicesResponse windermierUpdateDeviceShadow(JsonObject jsonObject);
    }

    /**
     * Sends one parameter object to the update function. params is converted from org.json to Gson
     * form on the calling thread before the task starts.
     */
    public static void requestToSendUpdatesToGroupDevices(JSONObject params, ArrayList<String> devices, UpdateGroupDevicesCompletionHandler completion) {
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", " Starting Request to Update Group Devices:");
        Log.d("NetworkCenter:", " Params: " + params);
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");

        if (!WacUserManager.getInstance().isProviderValid()) {
            return;
        }
        LambdaUpdateGroupDevices lambdaUpdateGroupDevices = LambdaInvokerFactory.builder()
                .context(MyApplication.getContext())
                .region(Regions.US_EAST_1)
                .credentialsProvider(WacUserManager.getInstance().getCredentialsProvider())
                .build()
                .build(LambdaUpdateGroupDevices.class);

        // Gson serialises org.json.JSONObject through its internal "nameValuePairs" map
        String json = new Gson().toJson(params);
        // Example: params {"power":1} serialises as {"nameValuePairs":{"power":1}}, and this line
        // extracts {"power":1}. A nested JSONObject value keeps its own nameValuePairs wrapper,
        // because only the top level is unwrapped.
        JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject().getAsJsonObject("nameValuePairs");

        AsyncTask<JsonObject, Void, UpdateGroupDevicesResponse> asyncTask = new AsyncTask<JsonObject, Void, UpdateGroupDevicesResponse>() {
            @Override
            protected UpdateGroupDevicesResponse doInBackground(JsonObject... jsonObjects) {
                try {
                    MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "windermierUpdateDeviceShadow", " Starting Request to Update Group Devices: Params: " + params);

                    Log.d(TAG, "NetworkCenter windermierUpdateDeviceShadow: json=" + jsonObjects[0]);
                    UpdateGroupDevicesResponse response = lambdaUpdateGroupDevices.windermierUpdateDeviceShadow(jsonObjects[0]);

                    return response;
                } catch (Exception ex) {
                    Log.e("Lambda:", "Failed to invoke Remove Devices from Group ", ex);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(UpdateGroupDevicesResponse updateGroupDevicesResponse) {
                MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "windermierUpdateDeviceShadow", " Update Group Devices Response: " + updateGroupDevicesResponse);

                if (updateGroupDevicesResponse == null) {
                    Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                } else {
                    Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                }
                Log.d("NetworkCenter:", "|                                       |");
                Log.d("NetworkCenter:", " Update Group Devices Response: " + updateGroupDevicesResponse);
                Log.d("NetworkCenter:", "|                                       |");
                if (updateGroupDevicesResponse == null) {
                    Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                } else {
                    Log.d("NetworkCenter:", " Update Group Devices Response: " + new Gson().toJson(updateGroupDevicesResponse));
                    Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                }

                completion.onCompletion(updateGroupDevicesResponse != null);
            }
        };
        asyncTask.execute(jsonObject);
    }

    /**
     * Posts a config-read request with no JSON body over plain HTTP to the host named by
     * certificateName, and reduces the reply to a certificate ID or a sentinel string. It is the
     * only instance method, reached through getInstance().
     */
    public void  sendConfigReadToDevice(String certificateName, SendConfigReadCompletion sendConfigReadCompletion) {
        JsonObjectRequest jr = new JsonObjectRequest(Request.Method.POST, String.format("http://%s/config-read", certificateName), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "sendConfigReadToDevice onResponse cert:" + response);
                if (response == null) {
                    sendConfigReadCompletion.onCompletion("error");
                }else {
                    Gson gson = new Gson();
                    // Round trip through Gson: toJson on the org.json reply produces the
                    // nameValuePairs wrapper, which ConfigReadResponse mirrors, so the device's
                    // fields are read one level down from getNameValuePairs().
                    ConfigReadResponse configReadResponse = gson.fromJson(gson.toJson(response), ConfigReadResponse.class);
                    // A null or empty certificate ID gives "cert is null" rather than an empty
                    // string.
                    if (!TextUtils.isEmpty(configReadResponse.getNameValuePairs().getCertificateId())) {
                        sendConfigReadCompletion.onCompletion(configReadResponse.getNameValuePairs().getCertificateId());
                    } else {
                        sendConfigReadCompletion.onCompletion("cert is null");
                    }
                }
            }

        }, new Response.ErrorListener() {

            @Override

            public void onErrorResponse(VolleyError error) {
                // Every Volley failure, whatever its kind, becomes the same "error" string.
                sendConfigReadCompletion.onCompletion("error");
            }

        });
        VolleyManager.getInstance().sendRequest(jr);
    }

    /**
     * Reports true on success and on most errors, and false only for auth or client errors, as
     * requestToRegisterFan decides.
     */
    public interface SentFanRegisterInfo {
        void onCompletion(boolean success);
    }

    /**
     * Posts the registration parameters over plain HTTP to the config-write-uap path on the host
     * from Hosts.fanAp(). params must be non-null, because it is logged with toString() first.
     */
    public static void requestToRegisterFan(JSONObject params, SentFanRegisterInfo completion) {
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", " Start Fan Register. json=" + params.toString());
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");
        MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress requestToRegisterFan", "Start Fan Register,with Params:" + params);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "http://" + Hosts.fanAp() + "/config-write-uap", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress requestToRegisterFan", "Fan Register Response: " + response);
                Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                Log.d("NetworkCenter:", "|                                       |");
                Log.d("NetworkCenter:", "Fan Register Response: " + response);
                Log.d("NetworkCenter:", "|                                       |");
                Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                if (response != null) {
                    Log.d("Device Status", response.toString());
                }
                if (completion != null) {
                    completion.onCompletion(true);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("NetworkCenter:", "Fan Register onErrorResponse: " + error);


                // Only auth and client errors count as a failed registration
                if (error instanceof AuthFailureError || error instanceof ClientError) {
                    Log.d("NetworkCenter:", "Fan Register onErrorResponse: error =" + error);

                    if (error != null) {
                        MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress requestToRegisterFan", "Fan Register  Response: " + error);
                    }

                    // completion is called without a null check on this branch, so a null handler
                    // must not be passed.
                    completion.onCompletion(false);
                } else {
                    // Every other error, such as TimeoutError, NoConnectionError, ServerError or
                    // ParseError, is reported as success, the same as a normal reply.
                    if (completion != null) {
                        completion.onCompletion(true);
                    }
                }
            }
        });
        // 8000 ms initial timeout, 2 retries, backoff 1.0. Volley adds the timeout times the
        // multiplier on each retry, so the three attempts wait 8 s, 16 s and 32 s, about 56 s
        // before the error listener runs.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(4000 * 2, 2, 1.0f));
        VolleyManager.getInstance().sendRequest(jsonObjectRequest);
    }

    /**
     * Receives the device's JSON reply, or null on any request error.
     */
    public interface DeviceShadowCompletion {
        void onCompletion(JSONObject jsonObject);
    }

    /**
     * Posts {"queryStaticShadowData":1} to the /mf path on the device host and passes the JSON
     * reply through unchanged.
     */
    public static void getInitialDeviceInfo(DeviceShadowCompletion completion) {

        JSONObject params = new JSONObject();
        try {
            // JSONObject.put throws only for a null name, and a literal key is never null; if the
            // catch branch did run, it would report null.
            params.put("queryStaticShadowData", 1);
            Log.d("AddDeviceActivity:", "getInitialDeviceInfo: obj put queryStaticShadowData");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("AddDeviceActivity:", "getInitialDeviceInfo: e.printStackTrace()=" + e);

            completion.onCompletion(null);
            return;
        }
        MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress getInitialDeviceInfo", "start get initial DeviceInfo with IP ：" + Hosts.fanAp() + " , params:" + params);

        // No retry policy is set here, so the request uses whatever default the Volley setup
        // applies.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "http://" + Hosts.fanAp() + "/mf", params, response -> {
            MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress getInitialDeviceInfo", "get initial DeviceInfo response" + response);

            Log.d("AddDeviceActivity:", "getInitialDeviceInfo: response =" + response);
            if (completion != null) {

                completion.onCompletion(response);
            }
        }, error -> {
            if (error != null) {
                MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress getInitialDeviceInfo", "get initial DeviceInfo response" + error.getLocalizedMessage());
                error.printStackTrace();
                Log.d("AddDeviceActivity:", "getInitialDeviceInfo: error response=" + error.getLocalizedMessage());
            }
            if (completion != null) {

                completion.onCompletion(null);
            }
        });
        VolleyManager.getInstance().sendRequest(jsonObjectRequest);
    }

    public interface GetLatestFwCompletion {
        void onCompletion(GetLatestFWResponse response);
    }

    /**
     * Downloads the firmware catalogue JSON from Hosts.firmwareHost(), choosing the dev or prod
     * file by the key_sale_switch_status preference, and parses it into GetLatestFWResponse.
     */
    public static void getLatestFWVers(GetLatestFwCompletion completion) {
        String targetUrl;
        // A true preference selects the dev path; any other value selects the prod path.
        if (PrefUtils.readBoolean("key_sale_switch_status")) {
            targetUrl = Hosts.firmwareHost() + "/firmwareDetails/dev/firmwares.json";
        } else {
            targetUrl = Hosts.firmwareHost() + "/firmwareDetails/prod/firmwares.json";
        }
        Log.d(TAG, "getLatestFWVers: request targetUrl=" + targetUrl);
        // These cloud-log calls pass 0 as the timestamp instead of System.currentTimeMillis(), so
        // their entries carry time 0.
        MyToCloudLogManager.saveLogForCloud(0,"getLatestFWVers","request targetUrl="+targetUrl);
        // This constructor takes no method argument and uses GET when the body is null, as it is
        // here.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(targetUrl, null, response -> {
            if (response != null) {
                // Parsed from the reply text with Gson: JSON fields not declared in
                // GetLatestFWResponse are ignored, and declared fields missing from the JSON keep
                // their defaults.
                GetLatestFWResponse getLatestFWResponse = new Gson().fromJson(response.toString(), GetLatestFWResponse.class);
                Log.d(TAG, "getLatestFWVers: response =" + new Gson().toJson(getLatestFWResponse));
                MyToCloudLogManager.saveLogForCloud(0,"getLatestFWVers","Response="+new Gson().toJson(getLatestFWResponse));
                if (completion != null) {
                    completion.onCompletion(getLatestFWResponse);
                }
            } else {
                Log.d(TAG, "getLatestFWVers: response =null");
                MyToCloudLogManager.saveLogForCloud(0,"getLatestFWVers","Response=null");
                if (completion != null) {
                    completion.onCompletion(null);
                }
            }
        }, error -> {

            if (completion != null) {
                // Connection errors, timeouts after the retries, and non-2xx replies all arrive
                // here and become null.
                completion.onCompletion(null);
            }
            Log.d(TAG, "getLatestFWVers: response error =" + String.valueOf(error));
            MyToCloudLogManager.saveLogForCloud(0, "getLatestFWVers", "response error=" + String.valueOf(error));
        });
        // 5000 ms, 2 retries, backoff 1.0: attempts of 5 s, 10 s and 20 s, 35 s in all before the
        // error path returns null.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 1.0f));

        VolleyManager.getInstance().sendRequest(jsonObjectRequest);
    }

    /**
     * success is true after both a reply and an error, so it only signals that the scan request
     * ended.
     */
    public interface NetworksScanCompletion {
        void onCompletion(boolean success);
    }

    /**
     * Posts {"scan":1} to /mf on the device host. requestToDownloadNetworks separately requests
     * the scan_results.json file from the same host.
     */
    public static void requestToScanForNetworks(NetworksScanCompletion completion) {
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", " Start Network Scan.");
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");
        JSONObject params = new JSONObject();
        try {
            // If put ever threw, the request would still be sent with an empty JSON object as its
            // body.
            params.put("scan", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress requestToScanForNetworks", " Start Network Scan，with Params:" + params);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "http://" + Hosts.fanAp() + "/mf", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress requestToScanForNetworks", "Request to Scan for Networks response:" + response);

                if (response == null) {
                    Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                } else {
                    Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                }
                Log.d("NetworkCenter:", "|                                       |");
                Log.d("NetworkCenter:", "Start Network Scan Response: " + response);
                Log.d("NetworkCenter:", "|                                       |");
                if (response == null) {
                    Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                } else {
                    Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                }

                if (completion != null) {
                    completion.onCompletion(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                Log.d("NetworkCenter:", "Request to Scan for Networks Failed: ");
                if (error != null) {
                    MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress requestToScanForNetworks", "Request to Scan for Networks response:" + error.getLocalizedMessage());
                    error.printStackTrace();
                }
                Log.d("NetworkCenter:", "Printed stack trace above");
                Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                if (completion != null) {
                    // Errors also report true, like a successful reply, so callers cannot tell the
                    // two apart through this callback.
                    completion.onCompletion(true);
                }
            }
        });
        // 4000 ms, 2 retries, backoff 1.0: attempts of 4 s, 8 s and 16 s, 28 s at most.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(4000, 2, 1.0f));
        VolleyManager.getInstance().sendRequest(jsonObjectRequest);
    }

    /**
     * Receives the raw response text, or an empty string after an error; the error path never
     * passes null.
     */
    public interface NetworkDownloadCompletion {
        void onCompletion(String response);
    }

    /**
     * Posts the text scan_results.json as a plain-text body to the /fs path on the device host and
     * hands back the reply as a string.
     */
    public static void requestToDownloadNetworks(NetworkDownloadCompletion completion) {
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", " Start Network Scan Download.");
        Log.d("NetworkCenter:", "|                                       |");
        Log.d("NetworkCenter:", "⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳⏳");
        MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress requestToDownloadNetworks", "Start Network Scan Download.");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://" + Hosts.fanAp() + "/fs", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress requestToDownloadNetworks", "Network Scan Download response:" + response);

                if (response == null) {
                    Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                } else {
                    Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                }
                Log.d("NetworkCenter:", "|                                       |");
                Log.d("NetworkCenter:", "Download Network Scan Response: " + response);
                Log.d("NetworkCenter:", "|                                       |");
                if (response == null) {
                    Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                } else {
                    Log.d("NetworkCenter:", "✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅✅");
                }

                if (completion != null) {
                    completion.onCompletion(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                Log.d("NetworkCenter:", "Request to Download Networks Failed: ");
                if (error != null) {
                    MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress requestToDownloadNetworks", "Network Scan Download response:" + error.getLocalizedMessage());
                    error.printStackTrace();
                }
                Log.d("NetworkCenter:", "Printed stack trace above");
                Log.d("NetworkCenter:", "❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                if (completion != null) {
                    // An empty string marks failure, so callers must treat "" as an error rather
                    // than as an empty scan list.
                    completion.onCompletion("");
                }
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                String bodyString = "scan_results.json";
                try {
                    byte[] bodyData = bodyString.getBytes("utf-8");
                    return bodyData;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String utf8String = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A decoding failure becomes a VolleyError carrying the raw response; it goes
                    // to the error listener and yields "".
                    return Response.error(new VolleyError(response));
                }
            }

            @Override
            public String getBodyContentType() {
                return "text/plain; charset=utf-8";
            }
        };
        VolleyManager.getInstance().sendRequest(stringRequest);
    }

}
