// Stand-in for the AWS SDK's UpdateThingShadowRequest.
package com.amazonaws.services.iotdata.model;

import java.nio.ByteBuffer;

public class UpdateThingShadowRequest {
    private String thingName;
    private ByteBuffer payload;

    public void setThingName(String thingName) {
        this.thingName = thingName;
    }

    public String getThingName() {
        return thingName;
    }

    public void setPayload(ByteBuffer payload) {
        this.payload = payload;
    }

    public ByteBuffer getPayload() {
        return payload;
    }
}
