// Stand-in for the AWS SDK's Cognito user pool error NotAuthorizedException (thrown by the in-process cloud, standin.Cloud).
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonClientException;

public class NotAuthorizedException extends AmazonClientException {
    public NotAuthorizedException(String message) {
        super(message);
    }
}
