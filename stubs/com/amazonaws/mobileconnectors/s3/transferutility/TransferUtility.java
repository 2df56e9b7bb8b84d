// Stand-in for the AWS SDK's TransferUtility: uploads to and downloads from the in-process cloud's S3 folder
// (standin.Cloud, in the app's files dir); each transfer reports its TransferState on the main looper.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;

import standin.Cloud;

public class TransferUtility {
    private static final AtomicInteger ids = new AtomicInteger();

    private TransferUtility(Context context) {
        Cloud.get().attach(context);
    }

    public static Builder builder() {
        return new Builder();
    }

    public TransferObserver upload(String bucket, String key, File file) {
        TransferObserver observer = new TransferObserver(ids.incrementAndGet());
        try {
            // Reads and stores the file before returning; the SDK queues the transfer and returns
            // at once.
            byte[] data = Files.readAllBytes(file.toPath());
            Cloud.get().putObject(bucket, key, data);
            observer.report(data.length, null);
        } catch (IOException e) {
            observer.report(0, new AmazonClientException("Unable to upload " + file + ": " + e.getMessage(), e));
        }
        return observer;
    }

    public TransferObserver download(String bucket, String key, File file) {
        TransferObserver observer = new TransferObserver(ids.incrementAndGet());
        File object = bucket == null || key == null ? null : Cloud.get().s3Object(bucket, key);
        if (object == null || !object.isFile()) {
            observer.report(0, new AmazonClientException("The specified key does not exist. (Status Code: 404; Error Code: NoSuchKey)"));
            return observer;
        }
        try {
            file.getParentFile().mkdirs();
            Files.copy(object.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            observer.report(file.length(), null);
        } catch (IOException e) {
            observer.report(0, new AmazonClientException("Unable to download to " + file + ": " + e.getMessage(), e));
        }
        return observer;
    }

    public static class Builder {
        private Context context;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        /**
         * Ignored here, as is the client below; the SDK uses them for its transfers.
         */
        public Builder awsConfiguration(AWSConfiguration configuration) {
            return this;
        }

        public Builder s3Client(AmazonS3Client s3Client) {
            return this;
        }

        public TransferUtility build() {
            return new TransferUtility(context);
        }
    }
}
