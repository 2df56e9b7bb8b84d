package com.LANROBEX.PlayStore.ModernForms.LambdaFunctions;

/**
 * Where the cloud stored the picture: the S3 bucket and object key.
 */
public class UpdateDeviceResponse {
    String objectKey;
    String bucketKey;

    public String getObjectKey() {
        return objectKey;
    }

    public String getBucketKey() {
        return bucketKey;
    }
}
