// Stand-in for the AWS SDK's Cognito user pool error LimitExceededException (thrown by the in-process cloud, standin.Cloud).
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonClientException;

public class LimitExceededException extends AmazonClientException {
    public LimitExceededException(String message) {
        super(message);
    }
}
