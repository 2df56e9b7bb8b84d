// Stand-in for the AWS SDK's UpdateThingShadowResult (the accepted document as bytes).
package com.amazonaws.services.iotdata.model;

import java.nio.ByteBuffer;

public class UpdateThingShadowResult {
    private final ByteBuffer payload;

    public UpdateThingShadowResult(ByteBuffer payload) {
        this.payload = payload;
    }

    public ByteBuffer getPayload() {
        return payload;
    }
}
