// Stand-in for the AWS SDK's AWSIotDataClient: gets and updates thing shadows in the in-process cloud (standin.Cloud).
package com.amazonaws.services.iotdata;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.iotdata.model.GetThingShadowRequest;
import com.amazonaws.services.iotdata.model.GetThingShadowResult;
import com.amazonaws.services.iotdata.model.UpdateThingShadowRequest;
import com.amazonaws.services.iotdata.model.UpdateThingShadowResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import standin.Cloud;

public class AWSIotDataClient {
    /**
     * Credentials and the endpoint are ignored; no request is sent, unlike the SDK.
     */
    public AWSIotDataClient(AWSCredentialsProvider credentialsProvider) {
    }

    public void setEndpoint(String endpoint) {
    }

    public GetThingShadowResult getThingShadow(GetThingShadowRequest request) {
        JSONObject shadow = Cloud.get().getShadow(request.getThingName());
        if (shadow == null) {
            // A missing shadow gives a plain AmazonClientException here; the SDK throws
            // ResourceNotFoundException.
            throw new AmazonClientException("No shadow exists with name: '" + request.getThingName() + "'");
        }
        return new GetThingShadowResult(ByteBuffer.wrap(shadow.toString().getBytes(StandardCharsets.UTF_8)));
    }

    public UpdateThingShadowResult updateThingShadow(UpdateThingShadowRequest request) {
        ByteBuffer payload = request.getPayload().duplicate();
        byte[] bytes = new byte[payload.remaining()];
        payload.get(bytes);
        JSONObject result;
        try {
            result = Cloud.get().updateShadow(request.getThingName(), new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new AmazonClientException("Payload contains invalid json", e);
        }
        if (result == null) {
            throw new AmazonClientException("No shadow exists with name: '" + request.getThingName() + "'");
        }
        return new UpdateThingShadowResult(ByteBuffer.wrap(result.toString().getBytes(StandardCharsets.UTF_8)));
    }
}
