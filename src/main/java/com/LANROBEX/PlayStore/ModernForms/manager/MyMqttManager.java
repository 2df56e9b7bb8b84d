/*
 * Keeps one AWS IoT MQTT connection and uses it to read and update a thing's device shadow.
 * connectMqtt stores the thing id used to build every topic, creates the manager once with
 * keep-alive and unlimited auto-reconnect, and connects. When the status callback reports
 * Connected, it subscribes to the shadow get replies, requests the shadow, and subscribes to
 * update/accepted. publishShadowUpdate subscribes again with the caller's callback and publishes a
 * desired-state document; accepted updates reach the caller as the full shadow JSON, and delivery
 * failures as null. These methods read currentId and mAwsIotMqttManager, so connectMqtt must run
 * before any of them.
 */
package com.LANROBEX.PlayStore.ModernForms.manager;

import android.util.Log;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttMessageDeliveryCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMqttManager {

    private static final String TAG = "MyMqttManager";

    /**
     * Single shared instance, created lazily with double-checked locking.
     */
    private static volatile MyMqttManager INSTANCE;

    public static MyMqttManager getInstance() {
        if (INSTANCE == null) {
            synchronized (MyMqttManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MyMqttManager();
                }
            }
        }
        return INSTANCE;
    }

    // Customer specific IoT endpoint
    public static final String CUSTOMER_SPECIFIC_ENDPOINT = "YOUR_IOT_ENDPOINT-ats.iot.us-east-1.amazonaws.com";

    /**
     * Created on the first connectMqtt call and kept for later ones; a client id is generated only
     * then.
     */
    private AWSIotMqttManager mAwsIotMqttManager;

    /**
     * Thing name filled into every shadow topic. It is set on each connectMqtt call, so later
     * subscriptions and publishes follow the latest id.
     */
    private String currentId;
    public void connectMqtt(String id) {
        currentId = id;
        if (mAwsIotMqttManager == null) {
            mAwsIotMqttManager = new AWSIotMqttManager(MqttAsyncClient.generateClientId(), CUSTOMER_SPECIFIC_ENDPOINT);
            mAwsIotMqttManager.setKeepAlive(1800); // 1800 seconds keep alive
            if (!mAwsIotMqttManager.isAutoReconnect()) {
                mAwsIotMqttManager.setAutoReconnect(true);
            }
            mAwsIotMqttManager.setMaxAutoReconnectAttempts(-1); // try reconnect server forever
        }

        // connect runs on every connectMqtt call, with credentials from WacUserManager; its
        // results arrive in mAWSIotMqttClientStatusCallback.
        mAwsIotMqttManager.connect(WacUserManager.getInstance().getCredentialsProvider(), mAWSIotMqttClientStatusCallback);
    }

    public interface MyMqttCallback {
        void onAccept(JSONObject json);
    }
    /**
     * The templates take the thing name: for example, device-1 gives
     * $aws/things/device-1/shadow/update.
     */
    private static final String TOPIC_UPDATE_PUBLISH = "$aws/things/%s/shadow/update";
    private static final String TOPIC_UPDATE_ACCEPTED_FORMAT = "$aws/things/%s/shadow/update/accepted";

    /**
     * Subscribes at QoS 0 to update/accepted for the current thing. Each message is decoded as
     * UTF-8 JSON, and the callback receives the whole accepted document, not only the reported
     * part. Malformed JSON is printed and dropped without calling back.
     */
    private void subscribeShadowUpdate(MyMqttCallback myMqttCallback) {
        mAwsIotMqttManager.subscribeToTopic(String.format(TOPIC_UPDATE_ACCEPTED_FORMAT, currentId), AWSIotMqttQos.QOS0, new AWSIotMqttNewMessageCallback() {
            @Override
            public void onMessageArrived(final String topic, final byte[] data) {
                try {
                    final String string = new String(data, StandardCharsets.UTF_8);
                    JSONObject jsonObject = new JSONObject(string);
                    JSONObject reported = getReportedJsonFromShadow(jsonObject);
                    Log.d(TAG, "TOPIC_RESPONSE:response accepted topic=" + topic + ",string=" + reported);

                    if (reported != null) {
                        JsonParser parser = new JsonParser();
                        parser.parse(reported.toString()).getAsJsonObject();
                    }

                    // Null when subscribed from the Connected status, so those messages are only
                    // logged.
                    if (myMqttCallback != null){
                        myMqttCallback.onAccept(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The subscription is made before the publish, so an accepted reply to it has a listener. The
     * topic uses currentId, while iotName only fills deviceName in the body.
     */
    public void publishShadowUpdate(JSONObject jsonObject, String iotName, MyMqttCallback myMqttCallback) {
        //step 1-subscribe accepted
        subscribeShadowUpdate(myMqttCallback);

        //step 2 - publish
        onlyPublish(jsonObject, iotName, myMqttCallback);
    }

    /**
     * Adds federatedIdentity, owner and deviceName to the caller's body when they are absent,
     * changing that object, then wraps it. For example, {"fanOn":true} is published as
     * {"state":{"desired":{"fanOn":true,"federatedIdentity":...,"owner":...,"deviceName":iotName}}}.
     */
    private void onlyPublish(JSONObject body, String iotName, MyMqttCallback myMqttCallback) {
        JSONObject payload = new JSONObject();
        JSONObject state = new JSONObject();
        try {
            if (!body.has("federatedIdentity")) {
                String fedId = WacUserManager.getInstance().getFedId();
                body.put("federatedIdentity", fedId);
            }
            if (!body.has("owner")) {
                body.put("owner", WacUserManager.getInstance().getEmail());
            }
            if (!body.has("deviceName")) {
                body.put("deviceName", iotName);
            }

            state.put("desired", body);
            payload.put("state", state);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String string = payload.toString();
        Log.d(TAG, "publishShadowUpdate shadow/update request json =" + body);
        mAwsIotMqttManager.publishString(string, String.format(TOPIC_UPDATE_PUBLISH, currentId), AWSIotMqttQos.QOS0, new AWSIotMqttMessageDeliveryCallback() {
            @Override
            public void statusChanged(MessageDeliveryStatus status, Object o) {
                // Any status other than Success calls back with null, which callers see as
                // failure. Success sends nothing here, because the accepted document arrives
                // through the update/accepted subscription.
                if (status != MessageDeliveryStatus.Success) {
                    //发生错误了，直接退出
                    if (myMqttCallback != null){
                        myMqttCallback.onAccept(null);
                    }
                }
                Log.d(TAG, "publishString shadow/update statusChanged: status=" + status);
            }
        }, null);
    }

    private static final String TOPIC_GET_FORMAT = "$aws/things/%s/shadow/get";
    private static final String TOPIC_GET_ACCEPTED_FORMAT = "$aws/things/%s/shadow/get/accepted";
    private static final String TOPIC_GET_REJECTED_FORMAT = "$aws/things/%s/shadow/get/rejected";

    /**
     * Listens on get/accepted and get/rejected, then publishes an empty message to shadow/get to
     * ask for the current shadow; the accepted reply is only logged.
     */
    private void getInitShadow() {
        mAwsIotMqttManager.subscribeToTopic(String.format(TOPIC_GET_ACCEPTED_FORMAT, currentId), AWSIotMqttQos.QOS0, new AWSIotMqttNewMessageCallback() {
            @Override
            public void onMessageArrived(final String topic, final byte[] data) {
                try {
                    final String string = new String(data, StandardCharsets.UTF_8);
                    JSONObject jsonObject = new JSONObject(string);
                    Log.d(TAG, "onMessageArrived:get/accept topic=" + topic + ",string=" + jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        mAwsIotMqttManager.subscribeToTopic(String.format(TOPIC_GET_REJECTED_FORMAT, currentId), AWSIotMqttQos.QOS0, new AWSIotMqttNewMessageCallback() {
            @Override
            public void onMessageArrived(final String topic, final byte[] data) {
                try {
                    final String string = new String(data, StandardCharsets.UTF_8);
                    JSONObject rejected = new JSONObject(string);
                    Log.d(TAG, "onMessageArrived:get/rejected topic=" + topic + ",string=" + rejected);
                    if (rejected.optInt("code") == 404) {
                        // no shadow exists yet; asking again would be rejected again
                        return;
                    }
                    // Any rejection other than 404 asks again at once; the 404 check is the only
                    // thing that ends the repeats.
                    mAwsIotMqttManager.publishString("", String.format(TOPIC_GET_FORMAT, currentId), AWSIotMqttQos.QOS0, new AWSIotMqttMessageDeliveryCallback() {
                        @Override
                        public void statusChanged(MessageDeliveryStatus status, Object o) {
                            Log.d(TAG, "after get/rejected,publishString /shadow/get statusChanged: status=" + status);
                        }
                    }, null);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        mAwsIotMqttManager.publishString("", String.format(TOPIC_GET_FORMAT, currentId), AWSIotMqttQos.QOS0, new AWSIotMqttMessageDeliveryCallback() {
            @Override
            public void statusChanged(MessageDeliveryStatus status, Object o) {
                Log.d(TAG,"publishString /shadow/get statusChanged: status="+status);
            }
        }, null);
    }

    /**
     * Runs on each status change; on every Connected status, the shadow request and both
     * subscriptions are made again.
     */
    AWSIotMqttClientStatusCallback mAWSIotMqttClientStatusCallback = new AWSIotMqttClientStatusCallback() {
        @Override
        public void onStatusChanged(final AWSIotMqttClientStatus status, final Throwable throwable) {
            switch (status) {
                case Connecting:
                    Log.d(TAG, "onStatusChanged: Connecting");
                    break;
                case Connected:
                    Log.d(TAG, "onStatusChanged: Connected");
                    getInitShadow();
                    subscribeShadowUpdate(null);
                    break;
                case Reconnecting:
                    Log.d(TAG, "onStatusChanged: Reconnecting");
                    break;
                case ConnectionLost:
                    Log.d(TAG, "onStatusChanged: ConnectionLost");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns state.reported, or state.desired when reported is absent. optJSONObject returns null
     * for a missing state, so jsonState.has throws; the exception is caught and null is returned.
     * Null is also returned when the chosen key is not an object.
     */
    public static JSONObject getReportedJsonFromShadow(JSONObject jsonObject) {
        JSONObject reported = null;
        try {
            JSONObject jsonState = jsonObject.optJSONObject("state");
            if (jsonState.has("reported")) {
                reported = jsonState.optJSONObject("reported");
            } else {
                reported = jsonState.optJSONObject("desired");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return reported;
    }
}
