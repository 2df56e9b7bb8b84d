// Stand-in for the AWS SDK's AmazonS3Client: the objects live in the in-process cloud's folder (standin.Cloud);
// the code only hands this client to TransferUtility.
package com.amazonaws.services.s3;

import com.amazonaws.auth.AWSCredentialsProvider;

public class AmazonS3Client {
    public AmazonS3Client(AWSCredentialsProvider credentialsProvider) {
    }
}
