// Stand-in for the AWS SDK's AWSIotMqttQos.
package com.amazonaws.mobileconnectors.iot;

public enum AWSIotMqttQos {
    QOS0
}
