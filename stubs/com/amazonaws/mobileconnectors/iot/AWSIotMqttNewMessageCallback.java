// Stand-in for the AWS SDK's AWSIotMqttNewMessageCallback.
package com.amazonaws.mobileconnectors.iot;

public interface AWSIotMqttNewMessageCallback {
    void onMessageArrived(String topic, byte[] data);
}
