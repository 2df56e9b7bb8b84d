// Stand-in for the AWS SDK's AWSIotMqttManager: the thing-shadow topics ($aws/things/<id>/shadow/get and /update)
// are answered from the in-process cloud (standin.Cloud) on .../accepted or .../rejected; messages arrive on
// the main looper.
package com.amazonaws.mobileconnectors.iot;

import android.os.Handler;
import android.os.Looper;

import com.amazonaws.auth.AWSCredentialsProvider;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import standin.Cloud;

public class AWSIotMqttManager {
    private final Map<String, AWSIotMqttNewMessageCallback> subscriptions = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean autoReconnect = true;

    /**
     * The client id and endpoint are ignored; no connection is made, unlike the SDK.
     */
    public AWSIotMqttManager(String mqttClientId, String endpoint) {
    }

    public void setKeepAlive(int seconds) {
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public void setAutoReconnect(boolean enabled) {
        autoReconnect = enabled;
    }

    public void setMaxAutoReconnectAttempts(int attempts) {
    }

    /**
     * Reports Connecting and Connected at once, and never a lost connection.
     */
    public void connect(AWSCredentialsProvider credentialsProvider, AWSIotMqttClientStatusCallback callback) {
        callback.onStatusChanged(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connecting, null);
        callback.onStatusChanged(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connected, null);
    }

    /**
     * Topics match exactly here; MQTT wildcards such as + and # match nothing.
     */
    public synchronized void subscribeToTopic(String topic, AWSIotMqttQos qos, AWSIotMqttNewMessageCallback callback) {
        subscriptions.put(topic, callback);
    }

    public void publishString(String message, String topic, AWSIotMqttQos qos,
                              AWSIotMqttMessageDeliveryCallback deliveryCallback, Object userData) {
        String[] parts = topic.split("/");
        if (topic.startsWith("$aws/things/") && parts.length == 5 && parts[3].equals("shadow")) {
            JSONObject answer = null;
            try {
                answer = parts[4].equals("get") ? Cloud.get().getShadow(parts[2])
                        : Cloud.get().updateShadow(parts[2], new JSONObject(message));
            } catch (Exception e) {
                // a malformed document is rejected
            }
            deliver(topic + (answer != null ? "/accepted" : "/rejected"),
                    answer != null ? answer.toString() : "{\"code\":404,\"message\":\"No shadow exists with name: '" + parts[2] + "'\"}");
        } else {
            deliver(topic, message);
        }
        if (deliveryCallback != null) {
            // Always Success here; the SDK can report Fail.
            main.post(() -> deliveryCallback.statusChanged(AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus.Success, userData));
        }
    }

    private synchronized void deliver(String topic, String message) {
        AWSIotMqttNewMessageCallback callback = subscriptions.get(topic);
        if (callback != null) {
            main.post(() -> callback.onMessageArrived(topic, message.getBytes(StandardCharsets.UTF_8)));
        }
    }
}
