/*
 * Runs the app's cloud and local-network calls and hands each result to consumers or listeners
 * that the caller supplies. Cloud work goes through AWS Lambda proxies built on each subscription
 * from createLambdaFactoryBuilder, or through the AWS IoT data client for device shadows. Local
 * work POSTs JSON to a device's /mf endpoint through setDataToDevice, which the local shadow
 * observables wrap. Most chains run the blocking call on the io scheduler, retry a fixed number of
 * times, switch to the main thread and save results through DbUtils before the consumer runs. Two
 * preference flags, both required, send some calls to dev_ Lambda functions instead of the normal
 * ones.
 */
package com.LANROBEX.PlayStore.ModernForms.manager;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.LANROBEX.PlayStore.ModernForms.Hosts;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.ActivateDeviceCodeRequest;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.DeleteUserRequest;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.DeleteUserResponse;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.GetDevicesRequest;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.GetDevicesResponse;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.GetLatestFWResponse;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.GetSchedulesFromDeviceRequest;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.LambdaFunctions;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.UpdateGroupDevicesResponse;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.UpdateGroupRequest;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.UpdateGroupResponse;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.ValidateUserRequest;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.ValidateUserResponse;
import com.LANROBEX.PlayStore.ModernForms.MyApplication;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceShadow;
import com.LANROBEX.PlayStore.ModernForms.ShadowManager;
import com.LANROBEX.PlayStore.ModernForms.bean.GetOnlineRequestBean;
import com.LANROBEX.PlayStore.ModernForms.utils.CustomLambdaDataBinder;
import com.LANROBEX.PlayStore.ModernForms.utils.DbUtils;
import com.LANROBEX.PlayStore.ModernForms.utils.FileUtils;
import com.LANROBEX.PlayStore.ModernForms.utils.MyToCloudLogManager;
import com.LANROBEX.PlayStore.ModernForms.utils.PrefUtils;
import com.LANROBEX.PlayStore.ModernForms.utils.RetryWithDelay;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaInvokerFactory;
import com.amazonaws.services.iotdata.model.GetThingShadowRequest;
import com.amazonaws.services.iotdata.model.GetThingShadowResult;
import com.amazonaws.services.iotdata.model.UpdateThingShadowRequest;
import com.amazonaws.services.iotdata.model.UpdateThingShadowResult;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentetec.light.common.manager.VolleyManager;
import com.zentetec.light.common.utils.LogUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Has no instance fields, so each method depends only on its arguments and on shared singletons
 * such as WacUserManager, PrefUtils and DbUtils. Each public Rx method returns the Disposable of
 * the chain it starts, and the caller can dispose it to stop further delivery.
 */
public class NetworkManager {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads; destroy sets it back to null.
     */
    private static volatile NetworkManager INSTANCE;
    private final static String TAG = "NetworkManager";
    /**
     * Message of the Throwable emitted when a firmware, away-mode, group-update or device-list
     * Lambda call returns null; other calls build their own messages.
     */
    public static final String mErrorInfo = "Get data error.";
    /**
     * Used only by requestToActivateDeviceWithCode when the activation call returns null; other
     * failures in that chain, such as a failed device fetch, carry their own messages.
     */
    public static final String mErrorInviteCode = "Invite code error";

    /**
     * The unsynchronized first check keeps later calls lock-free; the second check inside the lock
     * stops two threads that both saw null from each creating an instance.
     */
    public static NetworkManager getInstance() {
        if(INSTANCE == null){
            synchronized (NetworkManager.class){
                if(INSTANCE == null){
                    INSTANCE = new NetworkManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Private, so the only way to get an instance is getInstance.
     */
    private NetworkManager() {
    }

    /**
     * Returns a new builder on each call and reads the region and credentials provider from
     * WacUserManager at that moment; callers use it inside subscribe, so each attempt, retries
     * included, builds its proxy with the credentials current at that time.
     */
    private LambdaInvokerFactory.Builder createLambdaFactoryBuilder() {
        return LambdaInvokerFactory.builder()
                .context(MyApplication.getContext())
                .region(WacUserManager.cognitoRegion)
                .credentialsProvider(WacUserManager.getInstance().getCredentialsProvider());
    }

    /**
     * Gets the user's groups and their devices.
     */
    private Observable<JSONObject> createGroupsAndDevicesObservable() {
        // params is built when this method runs, not on subscription, so every retry resends the
        // email captured here.
        final JsonObject params = new JsonObject();
        params.addProperty("email", WacUserManager.getInstance().getEmail());

        Log.d(TAG, "getGroupsAndDevices: request json=" + params.toString());
        return Observable.create(new ObservableOnSubscribe<JSONObject>() {
            @Override
            public void subscribe(ObservableEmitter<JSONObject> emitter) throws Exception {
                // The emitter is handed to CustomLambdaDataBinder and the call's return value is
                // ignored, so what reaches the stream, and whether an error does, depends on that
                // binder; this subscribe method emits nothing itself.
                LambdaFunctions.LambdaGetGroupsAndDevices groupsAndDevicesForGroup =
                        createLambdaFactoryBuilder().build().build(LambdaFunctions.LambdaGetGroupsAndDevices.class,
                                new CustomLambdaDataBinder(emitter));
                groupsAndDevicesForGroup.windermierGetMyGroupsAndDevicesForGroup(params);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * retry(2) comes before observeOn, so only the Lambda call is repeated, up to three attempts
     * in all. The database save in doOnNext then runs on the main thread for each emitted result
     * before the consumer sees it, and an exception there goes to errorConsumer without a retry.
     */
    public Disposable getGroupsAndDevices(Consumer<JSONObject> consumer, Consumer<Throwable> errorConsumer) {
        return createGroupsAndDevicesObservable()
                .retry(2)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(jsonObject -> {
                    Log.d(TAG, "getGroupsAndDevices: response json=" + jsonObject.toString());
                    DbUtils.saveGroupsAndDeviceToDb(jsonObject);
                })
                .subscribe(consumer, errorConsumer);
    }

    /**
     * Unlike the other firmware calls, the email is optional: it is added only when non-empty, so
     * a signed-out user sends just {"method":"get"}.
     */
    public Disposable getLatestCloudFwVersion(Consumer<GetLatestFWResponse> consumer, Consumer<Throwable> errorConsumer) {
        final JsonObject params = new JsonObject();
        if(!TextUtils.isEmpty(WacUserManager.getInstance().getEmail())){
            params.addProperty("email", WacUserManager.getInstance().getEmail());
        }

        params.addProperty("method", "get");

        Log.d(TAG, "getLatestCloudFwVersion: request json=" + params.toString());

        // The proxy is built inside subscribe, so each attempt creates a new one on the io thread.
        return Observable.create(new ObservableOnSubscribe<GetLatestFWResponse>() {
            @Override
            public void subscribe(ObservableEmitter<GetLatestFWResponse> emitter) throws Exception {
                LambdaFunctions.LambdaGetFirmware windermierGetFirmware =
                        createLambdaFactoryBuilder().build().build(LambdaFunctions.LambdaGetFirmware.class);
                GetLatestFWResponse getLatestFWResponse;
                // The normal function is used unless both flags are true; with the sale switch
                // true and the sale right false, for example, the second test is true and the
                // normal function is picked.
                if(!PrefUtils.readBoolean("key_sale_switch_status") ||
                        !PrefUtils.readBoolean("key_user_sale_right")) {
                    // normal user
                    getLatestFWResponse = windermierGetFirmware.windermierGetLatestFirmware2(params);
                    Log.d(TAG, "no sale user subscribe: windermierGetLatestFirmware2");
                }
                else {
                    // sale user, go to dev lambda function
                    getLatestFWResponse = windermierGetFirmware.dev_windermierGetLatestFirmware2(params);
                    Log.d(TAG, "sale user subscribe: dev_windermierGetLatestFirmware2");
                }
                // A null reply becomes an error carrying mErrorInfo, which retry(2) treats like
                // any other failure, calling the Lambda again.
                if (getLatestFWResponse != null)
                    emitter.onNext(getLatestFWResponse);
                else
                    emitter.onError(new Throwable(mErrorInfo));
            }
        }).doOnSubscribe(new Consumer<Disposable>() {
            // Sits above subscribeOn and below retry, so it runs on the io thread and once for
            // each attempt, writing a start entry every time the call is tried.
            @Override
            public void accept(final Disposable disposable) throws Exception {
                if (!disposable.isDisposed()) {
                    long startTime = System.currentTimeMillis();
                    String msg = "Starting GetLatestFirmware";
                    MyToCloudLogManager.saveLogForCloud(startTime, "windermierGetLatestFirmware2",
                            msg);
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .doOnNext(response -> {
                    // This doOnNext comes before retry and observeOn, so the response entry is
                    // written on the io thread, and an exception thrown here also counts as a
                    // failure that triggers a retry.
                    String json = new Gson().toJson(response);
                    String msg = "GetLatestFirmware result from cloud:" + json;
                    Log.d(TAG, "getLatestCloudFwVersion: response json=" + json);
                    MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "windermierGetLatestFirmware2", msg);
                })
                .retry(2)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, errorConsumer);
    }

    /**
     * Asks for firmware data keyed by the device's clientId instead of the user's email. Routing
     * and null handling match getLatestCloudFwVersion, but the start entry is written inside
     * subscribe, so it appears once for each attempt and records the params and the chosen route.
     */
    public Disposable getCurrentFwCloudVersion(String deviceClientId, Consumer<GetLatestFWResponse> consumer, Consumer<Throwable> errorConsumer) {

        final JsonObject params = new JsonObject();
        params.addProperty("method", "get");
        params.addProperty("clientId", deviceClientId);

        Log.d(TAG, "getCurrentFwCloudVersion: request json=" + params.toString());

        return Observable.<GetLatestFWResponse>create(emitter -> {
            LambdaFunctions.LambdaGetFirmware windermierGetFirmware =
                    createLambdaFactoryBuilder().build().build(LambdaFunctions.LambdaGetFirmware.class);

            GetLatestFWResponse getLatestFWResponse;
            // True only when both flags are true; it picks the function and is also written to the
            // cloud log.
            boolean isDevLambda =
                    PrefUtils.readBoolean("key_sale_switch_status") &&
                            PrefUtils.readBoolean("key_user_sale_right");

            MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "windermierGetLatestFirmware2",
                    "getCurrentFwCloudVersion request params=" + params + ", is Dev lambda =" + isDevLambda);

            if(!isDevLambda) {
                // normal user
                getLatestFWResponse = windermierGetFirmware.windermierGetLatestFirmware2(params);
                Log.d(TAG, "no sale user subscribe: windermierGetLatestFirmware2");
            }
            else {
                // sale user, go to dev lambda function
                getLatestFWResponse = windermierGetFirmware.dev_windermierGetLatestFirmware2(params);
                Log.d(TAG, "sale user subscribe: dev_windermierGetLatestFirmware2");
            }

            if (getLatestFWResponse != null)
                emitter.onNext(getLatestFWResponse);
            else
                emitter.onError(new Throwable(mErrorInfo));
        })
        .subscribeOn(Schedulers.io())
                .doOnNext(response -> {
                    String json = new Gson().toJson(response);
                    String msg = "getCurrentFwCloudVersion response from cloud:" + json;
                    Log.d(TAG, "getCurrentFwCloudVersion: response json=" + json);
                    MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "windermierGetLatestFirmware2", msg);
                })
                .retry(2)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, errorConsumer);
    }

    /**
     * Requests a firmware update for the device in the cloud.
     */
    public Disposable updateFwInCloud(String deviceClientId, Consumer<GetLatestFWResponse> consumer, Consumer<Throwable> errorConsumer) {

        // Calls the same firmware Lambda functions as the get methods; the request differs only in
        // method "update" instead of "get".
        final JsonObject params = new JsonObject();
        params.addProperty("method", "update");
        params.addProperty("clientId", deviceClientId);

        Log.d(TAG, "updateFwInCloud: request json=" + params.toString());

        return Observable.<GetLatestFWResponse>create(emitter -> {
            LambdaFunctions.LambdaGetFirmware windermierGetFirmware =
                    createLambdaFactoryBuilder().build().build(LambdaFunctions.LambdaGetFirmware.class);

            GetLatestFWResponse getLatestFWResponse;
            if(!PrefUtils.readBoolean("key_sale_switch_status") ||
                    !PrefUtils.readBoolean("key_user_sale_right"))
            {       // normal user
                getLatestFWResponse = windermierGetFirmware.windermierGetLatestFirmware2(params);
                Log.d(TAG, "no sale user subscribe: windermierGetLatestFirmware2");
            }
            else {                 // sale user
                getLatestFWResponse = windermierGetFirmware.dev_windermierGetLatestFirmware2(params);
                Log.d(TAG, "sale user subscribe: dev_windermierGetLatestFirmware2");
            }
            // Here retry(2) precedes observeOn and doOnNext, so the response is logged once, on
            // the main thread, after the retries settle, and nothing is stored locally.
            if (getLatestFWResponse != null)
                emitter.onNext(getLatestFWResponse);
            else
                emitter.onError(new Throwable(mErrorInfo));
        })
                .subscribeOn(Schedulers.io())
                .retry(2)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(response -> Log.d(TAG, "updateFwInCloud: response json=" + new Gson().toJson(response)))
                .subscribe(consumer, errorConsumer);
    }

    /**
     * The request differs from setAwayModeStatus only by method "GET" and the absence of an away
     * property.
     */
    public Disposable getAwayModeStatus(Consumer<HashMap<String, Object>> consumer, Consumer<Throwable> errorConsumer) {

        final JsonObject params = new JsonObject();

        params.addProperty("email", WacUserManager.getInstance().getEmail());
        params.addProperty("method", "GET");

        Log.d(TAG, "getAwayModeStatus: request json=" + params.toString());

        return awayModeCallWithParams(params, consumer, errorConsumer);
    }

    /**
     * awayMode travels as a JSON boolean, giving for example
     * {"email":...,"method":"SET","away":true}.
     */
    public Disposable setAwayModeStatus(boolean awayMode, Consumer<HashMap<String, Object>> consumer, Consumer<Throwable> errorConsumer) {

        final JsonObject params = new JsonObject();

        params.addProperty("email", WacUserManager.getInstance().getEmail());
        params.addProperty("method", "SET");
        params.addProperty("away", awayMode);

        Log.d(TAG, "setAwayModeStatus: request json=" + params.toString());

        return awayModeCallWithParams(params, consumer, errorConsumer);
    }

    /**
     * Shared by the get and set calls; the same params object is sent on each attempt. retry(1)
     * allows two attempts, and since doOnSubscribe and doOnNext sit before it, the request entry
     * is written on every attempt and the response entry on every successful one.
     */
    private Disposable awayModeCallWithParams(JsonObject params, Consumer<HashMap<String, Object>> consumer, Consumer<Throwable> errorConsumer) {
        return Observable.create(new ObservableOnSubscribe<HashMap<String, Object>>() {
            @Override
            public void subscribe(ObservableEmitter<HashMap<String, Object>> emitter) throws Exception {
                LambdaFunctions.LambdaAwayMode lambdaAwayMode =
                        createLambdaFactoryBuilder().build().build(LambdaFunctions.LambdaAwayMode.class);
                // Only null counts as failure; a non-null map, even an empty one, is passed to the
                // consumer as it is.
                HashMap<String, Object> map = lambdaAwayMode.windermierAwayMode(params);
                if (map != null)
                    emitter.onNext(map);
                else
                    emitter.onError(new Throwable(mErrorInfo));
            }
        }).doOnSubscribe(new Consumer<Disposable>() {
            @Override
            public void accept(final Disposable disposable) throws Exception {
                if (!disposable.isDisposed()) {
                    long startTime = System.currentTimeMillis();
                    String msg = "send awayMode request Params:"+ params.toString();
                    MyToCloudLogManager.saveLogForCloud(startTime,
                            "windermierAwayMode", msg);
                }
            }
        })
        .subscribeOn(Schedulers.io())
                .doOnNext(map -> {
                    String json = new Gson().toJson(map);
                    String msg = "send awayMode response from cloud:" + json;
                    Log.d(TAG, "awayModeCallWithParams: response json=" + json);
                    MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(),
                            "windermierAwayMode", msg);
                })
                .retry(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, errorConsumer);
    }

    /**
     * When newBitmap is null the request carries a null image and the local image files are left
     * alone; name, group id and object key are sent as given.
     */
    public Disposable requestToUpdateGroupInfo(final String newName, final String groupId, final String objectKey,
                                               final Bitmap newBitmap, final String filePath,
                                               Consumer<UpdateGroupResponse> consumer, Consumer<Throwable> errorConsumer) {


        return Observable.create(new ObservableOnSubscribe<UpdateGroupResponse>() {
            @Override
            public void subscribe(ObservableEmitter<UpdateGroupResponse> emitter) throws Exception {
                String encodedImage = null;
                // The encoding runs inside subscribe on the io thread and is redone if the retry
                // fires.
                if (newBitmap != null) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 100 does not change the bytes;
                    // Base64.DEFAULT wraps its output with line breaks.
                    newBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                    byte[] b = byteArrayOutputStream.toByteArray();
                    encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
                }
                UpdateGroupRequest request = new UpdateGroupRequest(
                        WacUserManager.getInstance().getEmail(),
                        groupId,
                        newName,
                        encodedImage,
                        objectKey);

                Log.d(TAG, "requestToUpdateGroupInfo: request json=" + new Gson().toJson(request));
                // The logged request holds the full Base64 image text whenever a bitmap is given.
                MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(),
                        "windermierUpdateGroup", "Update Group request:"+new Gson().toJson(request));
                LambdaFunctions.LambdaUpdateGroupInfo updateGroupLambda =
                        createLambdaFactoryBuilder().build().build(LambdaFunctions.LambdaUpdateGroupInfo.class);
                UpdateGroupResponse updateGroupResponse = updateGroupLambda.windermierUpdateGroup(request);
                if (updateGroupResponse != null)
                    emitter.onNext(updateGroupResponse);
                else
                    emitter.onError(new Throwable(mErrorInfo));
            }
        }).subscribeOn(Schedulers.io())
                .retry(1)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(response -> {
                    // Runs on the main thread after retry(1) has settled, so the database and file
                    // updates happen once for the successful reply and before the consumer runs.
                    Log.d(TAG, "requestToUpdateGroupInfo: response json=" + new Gson().toJson(response));
                    MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(),
                            "windermierUpdateGroup", "Update Group response: "+ new Gson().toJson(response));
                    DbUtils.saveGroupInfo(groupId, newName, response);
                    if (newBitmap != null) {
                        // The file at filePath is removed first, then the bitmap is written under
                        // the objectKey from the response rather than the one passed in, so the
                        // local file follows the key the server returned.
                        FileUtils.deleteFile(filePath);
                        FileUtils.saveBitmapToFile(newBitmap, response.getObjectKey());
                    }
                })
                .subscribe(consumer, errorConsumer);

    }

    /**
     * The next getInstance call builds a new instance; chains already started keep running because
     * they hold their own reference to this one.
     */
    public void destroy() {
        INSTANCE = null;
    }

    /**
     * Activates a shared device with an invite code, then reloads the user's devices.
     */

    public Disposable requestToActivateDeviceWithCode(String code, Consumer<GetDevicesResponse> consumer, Consumer<Throwable> errorConsumer) {

        // Built once, before subscription, with the current email and federated identity, so every
        // retry sends the same request.
        final ActivateDeviceCodeRequest deviceCodeRequest = new ActivateDeviceCodeRequest(
                code, WacUserManager.getInstance().getEmail(), WacUserManager.getInstance().getFedId());

        Log.d(TAG, "requestToActivateDeviceWithCode: request json=" + new Gson().toJson(deviceCodeRequest));

        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                LambdaFunctions.LambdaActivateCode windermierActivateCode =
                        createLambdaFactoryBuilder().build().build(LambdaFunctions.LambdaActivateCode.class);
                // Only null counts as a rejected code; any non-null reply emits true, a value the
                // flatMap below ignores.
                if (windermierActivateCode.windermierActivateSharedDevice(deviceCodeRequest) != null)
                    emitter.onNext(true);
                else
                    emitter.onError(new Throwable(mErrorInviteCode));

                // Written after the emitter call on both paths, so the code is logged even when
                // activation failed.
                MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(),
                        "windermierActivateSharedDevice", "Activate Device request with info:Code: "+ code);
            }
        })
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<Boolean, ObservableSource<GetDevicesResponse>>() {
                    @Override
                    public ObservableSource<GetDevicesResponse> apply(Boolean aBoolean) throws Exception {
                        // After a successful activation the user's device list is fetched, so the
                        // consumer gets that GetDevicesResponse rather than the activation reply;
                        // this list is not saved to the database here.
                        return createDevicesObservable();
                    }
                })
                .doOnNext(new Consumer<GetDevicesResponse>() {
                    @Override
                    public void accept(GetDevicesResponse getDevicesResponse) throws Exception {
                        // retry(2) sits after flatMap and this doOnNext, so a failure of either
                        // the activation or the device fetch reruns both, activation included, for
                        // up to three attempts.
                        Log.d(TAG, "requestToActivateDeviceWithCode response success");
                        MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(),
                                "windermierActivateSharedDevice", "Activate Device Code response: " + new Gson().toJson(getDevicesResponse));
                    }
                })
                .retry(2)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(throwable -> {
                    // Sits after retry, so only the final error is logged; it passes 0L where
                    // other entries pass the current time.
                    MyToCloudLogManager.saveLogForCloud(0L,
                            "windermierActivateSharedDevice", "Activate Device Code response error=" + throwable.getMessage());
                })

                .subscribe(consumer, errorConsumer);
    }

    /**
     * The request, and with it the email, is fixed when this method is called, and later
     * subscriptions or retries reuse it. The returned observable already runs on io, so callers
     * add only retry, observeOn and their own handling.
     */
    private Observable<GetDevicesResponse> createDevicesObservable() {
        GetDevicesRequest getDevicesRequest = new GetDevicesRequest(WacUserManager.getInstance().getEmail());
        Log.d(TAG, "getDevices: request json=" + new Gson().toJson(getDevicesRequest));
        return Observable.create(new ObservableOnSubscribe<GetDevicesResponse>() {
            @Override
            public void subscribe(ObservableEmitter<GetDevicesResponse> emitter) throws Exception {
                GetDevicesResponse response;
                LambdaFunctions.LambdaGetDevices windermierGetDevices =
                        createLambdaFactoryBuilder().build().build(LambdaFunctions.LambdaGetDevices.class);
                response = windermierGetDevices.windermierGetMyDevices2(getDevicesRequest);
                if (response != null)
                    emitter.onNext(response);
                else
                    emitter.onError(new Throwable(mErrorInfo));
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Same layout as getGroupsAndDevices: the fetch is retried up to twice, then the list is saved
     * on the main thread before the consumer runs.
     */
    public Disposable getDevices(Consumer<GetDevicesResponse> consumer, Consumer<Throwable> errorConsumer) {
        return createDevicesObservable()
                .retry(2)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(response -> {
                    Log.d(TAG, "getDevices response json=" + new Gson().toJson(response));
                    DbUtils.saveDevicesList(response);
                })
                .subscribe(consumer, errorConsumer);
    }

    /**
     * Runs two fetches in sequence: the device list is saved first, then groups and devices are
     * fetched and saved, and the consumer receives true once the second save has finished. The
     * groups observable is created inside flatMap, so its params use the email current at that
     * moment.
     */
    public Disposable getDevicesAndGroupsWithDevicesToSave(Consumer<Boolean> consumer, Consumer<Throwable> errorConsumer) {

        return createDevicesObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(response -> {
                    Log.d(TAG, "getGroupsAndDevices getDevices: response json=" + new Gson().toJson(response));
                    // Saved on the main thread inside flatMap; since retry(2) comes after, a
                    // failed groups fetch reruns the device fetch and saves the list again.
                    DbUtils.saveDevicesList(response);
                    return createGroupsAndDevicesObservable();
                })
                .retry(2)
                .observeOn(AndroidSchedulers.mainThread())
                .map(jsonObject -> {
                    Log.d(TAG, "getGroupsAndDevices: response json=" + jsonObject.toString());
                    DbUtils.saveGroupsAndDeviceToDb(jsonObject);
                    return true;
                })
                .subscribe(consumer, errorConsumer);
    }

    /**
     * Reads the device's AWS IoT shadow with the client id as thing name, turns the payload into
     * text on the io thread, then on the main thread picks out the reported part and returns it as
     * a DeviceShadow.
     */
    public Disposable getShadowCloud(final String clientId, Consumer<DeviceShadow> consumer, Consumer<Throwable> errorConsumer) {
        Log.d(TAG, "getShadowCloud: clientId=" + clientId);

        // Computed once and passed as the second argument of every log call in this chain, so all
        // its entries carry the client id and whether the credentials provider was valid.
        final String msg = "getShadowCloud, clientId=" + clientId + " provider=" + WacUserManager.getInstance().isProviderValid();


        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                GetThingShadowRequest shadowRequest = new GetThingShadowRequest().withThingName(clientId);
                GetThingShadowResult shadowResponse = WacUserManager.getInstance().getIotDataClient().getThingShadow(shadowRequest);

                if (shadowResponse != null) {
                    // remaining() sizes the array to the unread bytes of the payload buffer and
                    // get copies them out; new String then decodes them with the platform default
                    // charset.
                    byte[] bytes = new byte[shadowResponse.getPayload().remaining()];
                    shadowResponse.getPayload().get(bytes);
                    String result = new String(bytes);
                    emitter.onNext(result);
                }
                else {
                    emitter.onError(new Throwable("ShadowCloud Result is null"));
                }
            }
        })
                .doOnSubscribe(new Consumer<Disposable>() {
                    // Placed above subscribeOn and retry, so the request entry is written on the
                    // io thread for each of the up to two attempts.
                    @Override
                    public void accept(final Disposable disposable) throws Exception {
                        if (!disposable.isDisposed()) {
                            long startTime = System.currentTimeMillis();
                            MyToCloudLogManager.saveLogForCloud(startTime,
                                    msg, "GetShadowCloud request, clientId="+clientId);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .retry(1)
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<String, DeviceShadow>() {
                    @Override
                    public DeviceShadow apply(String s) throws Exception {
                        String result = "GetShadowCloud response from cloud:" + s;

                        Log.d(TAG, "getShadowCloud: response json=" + s);
                        // retry(1) comes before this map, so a malformed payload that makes new
                        // JSONObject throw is not retried; it goes straight to doOnError and
                        // errorConsumer.
                        JSONObject localObject = DbUtils.getReportedJsonFromShadow(clientId, new JSONObject(s));
                        // While local control is on, the cloud reply is still converted and
                        // returned to the consumer but is not written to the database.
                        if (!ShadowManager.getInstance().getLocalControl()) {
                            DbUtils.saveShadowReported(localObject);
                        }
                        Log.d(TAG, "getShadowCloud: response reported json=" + localObject.toString());
                        MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(),
                                msg, result);
                        // Gson fills DeviceShadow fields by matching JSON keys; keys with no
                        // matching field are skipped.
                        return new Gson().fromJson(localObject.toString(), DeviceShadow.class);
                    }
                })
                .doOnError(throwable -> {
                    MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(),
                            msg, throwable.getMessage());
                })
                .subscribe(consumer, errorConsumer);

    }

    /**
     * requestObj is changed in place: federatedIdentity and owner are filled from WacUserManager
     * when absent, and deviceName is added only when absent and non-empty. The result is nested as
     * the desired state, so {"x":1} becomes
     * {"state":{"desired":{"x":1,"federatedIdentity":...,"owner":...}}}.
     */
    public Disposable updateShadowCloud(final String clientId,final String deviceName,final JSONObject requestObj, Consumer<DeviceShadow> consumer,
                                        final Consumer<Throwable> errorConsumer) {

        JSONObject desiredObject = new JSONObject();
        JSONObject updateObject = new JSONObject();
        final String msg = "updateShadowCloud, clientId=" + clientId + " provider=" + WacUserManager.getInstance().isProviderValid();
        try {
            if(!requestObj.has("federatedIdentity")) {
                requestObj.put("federatedIdentity", WacUserManager.getInstance().getFedId());
            }
            if(!requestObj.has("owner")){
                requestObj.put("owner", WacUserManager.getInstance().getEmail());
            }
            if(!requestObj.has("deviceName") && !TextUtils.isEmpty(deviceName)){
                requestObj.put("deviceName", deviceName);
            }
            desiredObject.put("desired", requestObj);
            updateObject.put("state", desiredObject);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The payload text is fixed before subscription, so all three possible attempts send
        // identical bytes.
        final String stateJson = updateObject.toString();
        Log.d(TAG, "updateShadowCloud clientid: "+clientId+",request json:" + stateJson);

        String msg1 = "updateShadowCloud clientid: "+clientId+",request json:" + stateJson;
        // This request entry is written when the method is called, once, not on each attempt.
        MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(),
                "updateShadowCloud", msg1);
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                UpdateThingShadowRequest request = new UpdateThingShadowRequest();
                request.setThingName(clientId);
                // getBytes encodes with the platform default charset; the buffer is wrapped, not
                // copied.
                request.setPayload(ByteBuffer.wrap(stateJson.getBytes()));
                UpdateThingShadowResult updateThingShadowResult = WacUserManager.getInstance().getIotDataClient().updateThingShadow(request);
                if (updateThingShadowResult != null) {
                    byte[] bytes = new byte[updateThingShadowResult.getPayload().remaining()];
                    updateThingShadowResult.getPayload().get(bytes);
                    String result = new String(bytes);
                    emitter.onNext(result);
                } else {
                    emitter.onError(new Throwable("updateShadowCloud Result is null"));
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .retry(2)
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<String, DeviceShadow>() {
                    @Override
                    public DeviceShadow apply(String s) throws Exception {
                        String result = "updateShadowCloud response from cloud:" + s;
                        Log.d(TAG, "updateShadowCloud: response json=" + s);
                        JSONObject localObject = DbUtils.getReportedJsonFromShadow(clientId, new JSONObject(s));
                        // Unlike getShadowCloud, the reported state is saved whether or not local
                        // control is on.
                        DbUtils.saveShadowReported(localObject);
                        MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(),
                                msg, result);
                        return new Gson().fromJson(localObject.toString(), DeviceShadow.class);
                    }
                })
                .doOnError(throwable -> {
                    MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(),
                            msg, "updateShadowCloud: response error=" + throwable.getMessage());
                })
                .subscribe(consumer, errorConsumer);
    }

    /**
     * Sends data to a device on the local network with a POST to its /mf endpoint.
     */
    public void setDataToDevice(JSONObject data, final String localIP, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Null listeners are replaced by ones that only log, so callers may pass null when they do
        // not need the reply. The request is handed to VolleyManager and the method returns at
        // once; results arrive later through the listeners.
        if (listener == null) {
            listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d(TAG, "setDataToDevice response: " + response);
                }
            };
        }

        if (errorListener == null) {
            errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, "setDataToDevice error: " + error.getMessage());
                }
            };
        }

        // localIP goes in as it is between the scheme and /mf, so it may be a bare host or
        // host:port.
        String httpStr = "http://" + localIP + "/mf";
        // data becomes the JSON body of the POST, and the reply is parsed as a JSONObject before
        // reaching the listener.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, httpStr, data, listener, errorListener);
        VolleyManager.getInstance().sendRequest(jsonRequest);
    }

    /**
     * Posts requestObj unchanged: unlike updateShadowCloud, no owner or identity fields are added
     * and no state/desired nesting is applied. A non-null reply is taken as the device's reported
     * state and saved before the caller's listener runs.
     */
    public void updateShadowLocal(final JSONObject requestObj, final String localIP, final Response.Listener<JSONObject> successListener, final Response.ErrorListener errorListener) {
        final String msg1 = "updateShadowLocal request:" + requestObj + ",to local Device with ip:" + localIP;

        MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(),
                "updateShadowLocal", msg1);
        Log.d(TAG, "updateShadowLocal request: " + msg1);
        setDataToDevice(requestObj, localIP, response -> {

            String msg = "updateShadowLocal response json = " + response + ", Device with ip:" + localIP;
            MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(),
                    "updateShadowLocal", msg);
            Log.d(TAG, "updateShadowLocal: response json=" + response);

            if (response != null) {

                DbUtils.saveShadowReported(response);
                if (successListener != null)
                    successListener.onResponse(response);
            }
            else {
                // A null reply is turned into a VolleyError, so it reaches the caller through
                // errorListener rather than successListener.
                if (errorListener != null)
                    errorListener.onErrorResponse(new VolleyError("Update Local Shadow Result is null"));
            }
        }, error -> {
            MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(),
                    "updateShadowLocal", "updateShadowLocal response error = " + error.getMessage() + ", Device with ip:" + localIP);
            if (errorListener != null)
                errorListener.onErrorResponse(error);
        });
    }

    /**
     * Queries both the static and the dynamic shadow data from the local device
     * and saves the results to the database.
     */

    public Disposable getShadowLocal(final String localIP, Consumer<JSONObject> consumer, Consumer<Throwable> errorConsumer) {
        // Both local queries run at once. mergeDelayError passes on each reply as it arrives and
        // holds back a failure until the other query has finished, so one failing query still lets
        // the other's reply through. retry(2) then sends both queries again, for up to three
        // rounds in all. Each source completes after its reply, so after success the chain ends
        // once both queries have answered.
        Observable<JSONObject> observable = Observable.mergeDelayError(createLocalShadowStaticObservable(localIP), createLocalShadowDynamicObservable(localIP));
        Log.d(TAG, "getShadowLocal: local ip=" + localIP);
        return observable
                .subscribeOn(Schedulers.io())
                .retry(2)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject jsonObject) throws Exception {
                        Log.d(TAG, "getShadowLocal: response=" + jsonObject.toString());
                        // The address is added to each reply before saving, so both the stored
                        // record and the object the consumer receives carry localIP.
                        jsonObject.put("localIP", localIP);
                        DbUtils.saveShadowReported(jsonObject);
                    }
                })
                .subscribe(consumer, errorConsumer);

    }

    /**
     * Same merged static and dynamic queries and retries as getShadowLocal, but replies are only
     * logged: nothing is saved and no localIP key is added.
     */
    public Disposable getUtilityShadowLocal(final String localIP, Consumer<JSONObject> consumer, Consumer<Throwable> errorConsumer) {
        Observable<JSONObject> observable = Observable.mergeDelayError(createLocalShadowStaticObservable(localIP), createLocalShadowDynamicObservable(localIP));
        Log.d(TAG, "getShadowLocal: local ip=" + localIP);
        return observable
                .subscribeOn(Schedulers.io())
                .retry(2)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject jsonObject) throws Exception {
                        Log.d(TAG, "getUtilityShadowLocal: response=" + jsonObject);
                    }
                })
                .subscribe(consumer, errorConsumer);

    }

    /**
     * Queries only the dynamic data, retrying up to twice; replies are logged and passed on
     * without being saved.
     */
    public Disposable getUtilityDynamicShadowLocal(final String localIP, Consumer<JSONObject> consumer, Consumer<Throwable> errorConsumer) {
        Observable<JSONObject> observable =  createLocalShadowDynamicObservable(localIP);
        Log.d(TAG, "getUtilityDynamicShadowLocal: local ip=" + localIP);
        return observable
                .subscribeOn(Schedulers.io())
                .retry(2)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject jsonObject) throws Exception {
                        Log.d(TAG, "getUtilityDynamicShadowLocal: response=" + jsonObject);
                    }
                })
                .subscribe(consumer, errorConsumer);

    }

    /**
     * Queries the static shadow data from the fan's access point address, retrying with a delay.
     */
    public Disposable getInitStaticShadowLocal(Consumer<JSONObject> consumer, Consumer<Throwable> errorConsumer) {
        // The timeout raises an error when no reply arrives
        // within 8 seconds. retryWhen sits at the end of the chain, so a timeout or error runs the
        // whole chain again, including a new POST, under RetryWithDelay(200, 3000).
        Observable<JSONObject> observable = createLocalShadowStaticObservable(Hosts.fanAp());
        // Hosts.fanAp() is read twice, once to build the observable and once for the log.
        Log.d(TAG, "getInitStaticShadowLocal: local ip=" + Hosts.fanAp());
        return observable
                .subscribeOn(Schedulers.io())
                .timeout(8, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject jsonObject) throws Exception {
                        Log.d(TAG, "getInitStaticShadowLocal: response=" + jsonObject);
                    }
                })
                .retryWhen(new RetryWithDelay(200, 3000))
                .subscribe(consumer, errorConsumer);

    }

    /**
     * Each subscription posts {"queryStaticShadowData":1} to localIP, emits the one reply and
     * completes. No scheduler is attached here, so callers choose it, and the emitter is called
     * from the Volley listeners after subscribe has returned.
     */
    private Observable<JSONObject> createLocalShadowStaticObservable(final String localIP) {
        return Observable.create(new ObservableOnSubscribe<JSONObject>() {
            @Override
            public void subscribe(final ObservableEmitter<JSONObject> emitter) throws Exception {
                JSONObject data = new JSONObject();
                try {
                    data.put("queryStaticShadowData", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setDataToDevice(data, localIP, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // Completing after the single reply lets the callers' merge finish once
                        // both queries have answered and lets timeout and retryWhen see a finished
                        // stream.
                        if (response != null) {
                            emitter.onNext(response);
                            emitter.onComplete();
                        } else {
                            emitter.onError(new Throwable("queryStaticShadowData response is null"));
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The Volley error is wrapped so its message reaches errorConsumer; each
                        // retry in the callers subscribes again and sends a new POST.
                        emitter.onError(new Throwable("queryStaticShadowData error" + error.getMessage()));
                    }
                });
            }
        });
    }


    /**
     * Same as the static query but posting {"queryDynamicShadowData":1}, so the two can be merged;
     * only the key and error text differ.
     */
    private Observable<JSONObject> createLocalShadowDynamicObservable(final String localIP) {
        return Observable.create(new ObservableOnSubscribe<JSONObject>() {
            @Override
            public void subscribe(final ObservableEmitter<JSONObject> emitter) throws Exception {
                JSONObject data = new JSONObject();
                try {
                    data.put("queryDynamicShadowData", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                setDataToDevice(data, localIP, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            emitter.onNext(response);
                            emitter.onComplete();
                        } else {
                            emitter.onError(new Throwable("queryDynamicShadowData response is null"));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        emitter.onError(new Throwable("queryDynamicShadowData error=" + error.getMessage()));
                    }
                });
            }
        });
    }

    /**
     * requestObj is sent as given; its org.json text is reparsed into a Gson JsonObject because
     * the Lambda method takes that type. The conversion runs inside subscribe, so each of up to
     * three attempts reparses the current contents of requestObj.
     */
    public Disposable updateDeviceShadowOfGroup(final JSONObject requestObj, Consumer<UpdateGroupDevicesResponse> consumer,
                                                Consumer<Throwable> errorConsumer) {
        Log.d(TAG, "updateDeviceShadowOfGroup: request json=" + requestObj.toString());
        return Observable.create(new ObservableOnSubscribe<UpdateGroupDevicesResponse>() {
            @Override
            public void subscribe(ObservableEmitter<UpdateGroupDevicesResponse> emitter) throws Exception {
                LambdaFunctions.LambdaUpdateGroupDevices updateGroupDeviceShadowLambda =
                        createLambdaFactoryBuilder().build().build(LambdaFunctions.LambdaUpdateGroupDevices.class);
                JsonObject json = new JsonParser().parse(requestObj.toString()).getAsJsonObject();
                UpdateGroupDevicesResponse updateGroupDevicesResponse = updateGroupDeviceShadowLambda.windermierUpdateDeviceShadow(json);
                if (updateGroupDevicesResponse != null) {
                    Log.d(TAG, "updateDeviceShadowOfGroup: response json=" + new Gson().toJson(updateGroupDevicesResponse));
                    emitter.onNext(updateGroupDevicesResponse);
                }
                else {
                    Log.d(TAG, "updateDeviceShadowOfGroup: result is null");
                    emitter.onError(new Throwable("updateDeviceShadowOfGroup result is null"));
                }

            }
        })
                .subscribeOn(Schedulers.io())
                .retry(2)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, errorConsumer);
    }

    public Disposable requestToGetSchedulesFromShadows(ArrayList<String> clientIds, Consumer<List<String>> consumer,
                                                       Consumer<Throwable> errorConsumer) {
        // clientIds is wrapped into the request when the method is called, so all attempts send
        // the same ids.
        GetSchedulesFromDeviceRequest request = new GetSchedulesFromDeviceRequest(clientIds);
        Log.d(TAG, "requestToGetSchedulesFromShadows: request json=" + new Gson().toJson(request));
        String msg1 = String.format("Request To GetScheduled by lambda, clientIds : %s",
                new Gson().toJson(clientIds));
        // This entry and the response entry inside subscribe pass 0L as the time, while the
        // doOnError entry passes the current time.
        MyToCloudLogManager.saveLogForCloud(0L,
                "requestToGetSchedulesFromShadows", msg1);
        return Observable.create(new ObservableOnSubscribe<List<String>>() {
            @Override
            public void subscribe(ObservableEmitter<List<String>> emitter) throws Exception {
                LambdaFunctions.LambdaGetShadows getSchedulesLambda =
                        createLambdaFactoryBuilder().build().build(LambdaFunctions.LambdaGetShadows.class);

                List<String> scheduledList = getSchedulesLambda.getSchedulesFromDeviceShadows2(request);
                String msg = String.format("GetScheduled by lambda, response json=  %s",
                        new Gson().toJson(scheduledList));
                // Logged before the null check, so a null reply is recorded as the text null.
                MyToCloudLogManager.saveLogForCloud(0L,
                        "requestToGetSchedulesFromShadows", msg);
                // A null reply becomes an empty list rather than an error, so the consumer gets an
                // empty list and retry(1) fires only on exceptions from the call.
                if (scheduledList != null) {
                    Log.d(TAG, "requestToGetSchedulesFromShadows: response json=" + new Gson().toJson(scheduledList));
                    emitter.onNext(scheduledList);
                }
                else {
                    Log.d(TAG, "requestToGetSchedulesFromShadows: result is null");
                    emitter.onNext(new ArrayList<>());
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .retry(1)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(throwable -> {
                    MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(),
                            "requestToGetSchedulesFromShadows", "GetScheduled by lambda, response error=" + throwable.getMessage());
                })
                .subscribe(consumer, errorConsumer);
    }
    /**
     * Updates the schedule of a G3 device.
     * @param deviceClientId client id of the device
     * @param schedule schedule to send
     */
    public Disposable updateScheduleForG3(String deviceClientId, String schedule,
                                          Consumer<HashMap<String, String>> consumer, Consumer<Throwable> errorConsumer) {
        // schedule is added as a plain string property, so any structure inside it reaches the
        // Lambda as text, not as nested JSON.
        final JsonObject params = new JsonObject();
        params.addProperty("clientId", deviceClientId);
        params.addProperty("schedule", schedule);

        Log.d(TAG, "updateScheduleForG3: request json=" + params.toString());

        return Observable.create(new ObservableOnSubscribe<HashMap<String, String>>() {
            @Override
            public void subscribe(ObservableEmitter<HashMap<String, String>> emitter) throws Exception {
                LambdaFunctions.LambdaAppScheduleUpdate appScheduleUpdate =
                        createLambdaFactoryBuilder()
                                .build()
                                .build(LambdaFunctions.LambdaAppScheduleUpdate.class);

                HashMap<String, String> result;
                // check if need go to dev enviroment
                if(PrefUtils.readBoolean("key_sale_switch_status") &&
                        PrefUtils.readBoolean("key_user_sale_right"))
                {       // sale user
                    result = appScheduleUpdate.dev_windermierAppScheduleUpdate(params);
                    Log.d(TAG, "sale user subscribe: dev_windermierAppScheduleUpdate");
                }
                else {
                    result = appScheduleUpdate.windermierAppScheduleUpdate(params);
                    Log.d(TAG, "no sale user subscribe: windermierAppScheduleUpdate");
                }
                if (result != null) {
                    Log.d(TAG, "updateScheduleForG3: response json=" + new Gson().toJson(result));
                    emitter.onNext(result);
                }
                else {
                    Log.d(TAG, "updateScheduleForG3: result is null");
                    // A null reply becomes an empty map, so it does not trigger retry(2); only
                    // exceptions from the call are retried.
                    emitter.onNext(new HashMap<>());
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .retry(2)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, errorConsumer);
    }

    /**
     * The request is built inside subscribe, so each of up to three attempts builds it afresh from
     * the same four arguments; a null reply is an error and triggers the retry.
     */
    public Disposable validateUserWithProvider(final String email, final String provider, final String federatedIdentity,
                                               final String name,
                                               Consumer<ValidateUserResponse> consumer,
                                               Consumer<Throwable> errorConsumer) {
        return Observable.create(new ObservableOnSubscribe<ValidateUserResponse>() {
            @Override
            public void subscribe(final ObservableEmitter<ValidateUserResponse> emitter) throws Exception {
                ValidateUserRequest validateUserRequest = new ValidateUserRequest(email, provider, federatedIdentity, name);
                Log.d(TAG, "validateUserWithProvider: request json=" + new Gson().toJson(validateUserRequest));
                LambdaFunctions.LambdaValidateUser validateUser =
                        createLambdaFactoryBuilder().build().build(LambdaFunctions.LambdaValidateUser.class);
                ValidateUserResponse response = validateUser.windermierValidateUser(validateUserRequest);
                if (response != null) {
                    Log.d(TAG, "validateUserWithProvider: response json=" + new Gson().toJson(response));
                    emitter.onNext(response);
                }
                else {
                    Log.d(TAG, "validateUserWithProvider: result is null");
                    emitter.onError(new Throwable("response is null"));
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .retry(2)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, errorConsumer);

    }

    /**
     * No retry is applied, so a failed deletion reaches errorConsumer after one attempt. The dev
     * or normal function is chosen by the same two-flag rule as updateScheduleForG3.
     */
    public Disposable requestToDeleteUser(Consumer<DeleteUserResponse> consumer, Consumer<Throwable> errorConsumer) {

        return Observable.<DeleteUserResponse>create(emitter -> {
            LambdaFunctions.LambdaDeleteUser lambdaDeleteUser =
                    createLambdaFactoryBuilder().build().build(LambdaFunctions.LambdaDeleteUser.class);
            Log.d(TAG, "requestToDeleteUser: email=" + WacUserManager.getInstance().getEmail());
            DeleteUserRequest requestParam = new DeleteUserRequest(WacUserManager.getInstance().getEmail());
            DeleteUserResponse response;
            // check if need go to dev enviroment
            if(PrefUtils.readBoolean("key_sale_switch_status") &&
                    PrefUtils.readBoolean("key_user_sale_right"))
            {       // sale user
                response = lambdaDeleteUser.dev_windermierDeleteUser(requestParam);
                Log.d(TAG, "requestToDeleteUser, sale user subscribe: dev_windermierDeleteUser");
            }
            else {
                response = lambdaDeleteUser.windermierDeleteUser(requestParam);
                Log.d(TAG, "requestToDeleteUser, no sale user subscribe: windermierDeleteUser");
            }

            // A null reply is replaced by an empty DeleteUserResponse, so the consumer never
            // receives null.
            if (response != null)
                emitter.onNext(response);
            else
                emitter.onNext(new DeleteUserResponse());

            // Logs the raw reply, which prints as null when the Lambda returned nothing even
            // though an empty object was emitted.
            Log.d(TAG, "requestToDeleteUser, response=" + new Gson().toJson(response));
        })
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(final Disposable disposable) throws Exception {
                        if (!disposable.isDisposed()) {
                            long startTime = System.currentTimeMillis();
                            String msg = "Starting requestToDeleteUser";
                            MyToCloudLogManager.saveLogForCloud(startTime,
                                    "requestToDeleteUser", msg);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .doOnNext(response -> {
                    // doOnNext comes before observeOn, so this entry is written on the io thread.
                    String json = new Gson().toJson(response);
                    String msg = "requestToDeleteUser result from cloud:" + json;
                    Log.d(TAG, "requestToDeleteUser: response json=" + json);
                    MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(),
                            "requestToDeleteUser", msg);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, errorConsumer);
    }

    /**
     * clientIds is wrapped into a GetOnlineRequestBean inside subscribe; the chain has no retry,
     * and its start and result logging follow requestToDeleteUser.
     */
    public Disposable requestToGetOnlineStatus(List<String> clientIds, Consumer<JsonObject> consumer, Consumer<Throwable> errorConsumer) {

        return Observable.<JsonObject>create(emitter -> {
            LambdaFunctions.LambdaGetOnlineStatus lambdaGetOnlineStatus =
                    createLambdaFactoryBuilder().build().build(LambdaFunctions.LambdaGetOnlineStatus.class);
            Log.d(TAG, "requestToGetOnlineStatus: email=" + WacUserManager.getInstance().getEmail());
            GetOnlineRequestBean requestParam = new GetOnlineRequestBean(clientIds);
            JsonObject response = lambdaGetOnlineStatus.windermierGetOnlineStatus(requestParam);

            if (response != null)
                emitter.onNext(response);
            else
                emitter.onNext(null);

            Log.d(TAG, "requestToGetOnlineStatus, response=" + new Gson().toJson(response));
        })
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(final Disposable disposable) throws Exception {
                        if (!disposable.isDisposed()) {
                            long startTime = System.currentTimeMillis();
                            String msg = "Starting requestToGetOnlineStatus";
                            MyToCloudLogManager.saveLogForCloud(startTime,
                                    "requestToGetOnlineStatus", msg);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .doOnNext(response -> {
                    String json = new Gson().toJson(response);
                    String msg = "requestToGetOnlineStatus result from cloud:" + json;
                    Log.d(TAG, "requestToGetOnlineStatus: response json=" + json);
                    MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(),
                            "requestToGetOnlineStatus", msg);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, errorConsumer);
    }

    /**
     * Emits the HTTP status code whatever its value, so a 4xx or 5xx code still reaches consumer;
     * only exceptions, such as a failed connect or write, lead to onError and the retry.
     */
    public Disposable requestToRegisterFan(JSONObject request, Consumer<Integer> consumer, Consumer<Throwable> errorConsumer) {
        return Observable.<Integer>create(emitter -> {
            OutputStream out = null;
            HttpURLConnection mHttpURLConnection = null;
            try {
                // When the subscription is already disposed, no connection is opened and nothing
                // is emitted.
                if (!emitter.isDisposed()) {
                    // The device's access point address. Each subscription, retries
                    // included, opens a new connection and posts the whole body again. retry(3)
                    // allows up to four attempts.
                    URL mURL = new URL("http://" + Hosts.fanAp() + "/config-write-uap");
                    mHttpURLConnection = (HttpURLConnection) mURL.openConnection();
                    mHttpURLConnection.setDoOutput(true);
                    mHttpURLConnection.setRequestMethod("POST");
                    mHttpURLConnection.setRequestProperty("Connection", "Keep-Alive");
                    mHttpURLConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    // getResponseCode below blocks until the device's status line arrives, so this
                    // subscribe holds its io thread for the whole exchange.
                    mHttpURLConnection.connect();

                    String str = request.toString();
                    LogUtil.d("requestToRegisterFan request json=" + str );

                    out = mHttpURLConnection.getOutputStream();
                    // getBytes uses the platform default charset while the header declares UTF-8;
                    // on Android the default charset is UTF-8.
                    out.write(str.getBytes());
                    out.flush();
                    int responseCode = mHttpURLConnection.getResponseCode();
                    LogUtil.d("requestToRegisterFan response code=" + responseCode );
                    emitter.onNext(responseCode);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
            finally {
                // Runs on both paths, so each attempt closes its own stream and releases its own
                // connection.
                if (out != null) {
                    out.close();
                }
                if (mHttpURLConnection != null) {
                    mHttpURLConnection.disconnect();
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .retry(3)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, errorConsumer);
    }

    /**
     * Loads the app's public store page, built from the package name and the English language
     * parameter, and emits the text found beside the Current Version label. No retry is applied,
     * so a network failure or timeout goes straight to errorConsumer.
     */
    public Disposable getGoogleAppVer(Consumer<String> consumer, Consumer<Throwable> errorConsumer) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
              // The timeout is given in milliseconds, so 30000 allows 30 seconds for the page.
              Document getGoogleDocument = Jsoup.connect("https://play.google.com/store/apps/details?id="
                       + MyApplication.getContext().getPackageName() + "&hl=en")
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get();

                String verName = "";
                if (getGoogleDocument != null) {
                    Elements versionNameElement = getGoogleDocument.getElementsContainingOwnText("Current Version");
                    // Each sibling overwrites verName, so the result is the text of the last
                    // sibling of the last matching element; with no match the empty string is
                    // emitted, not an error.
                    for (Element element : versionNameElement) {
                        if (element.siblingElements() != null) {
                            Elements sibElements = element.siblingElements();
                            for (Element sibElement : sibElements) {
                                verName = sibElement.text();
                            }
                        }
                    }
                }
                LogUtil.d("get google ver = " + verName);
                emitter.onNext(verName);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, errorConsumer);

    }

}
