// Stand-in for the AWS SDK's Cognito user pool error UserNotFoundException (thrown by the in-process cloud, standin.Cloud).
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonClientException;

public class UserNotFoundException extends AmazonClientException {
    public UserNotFoundException(String message) {
        super(message);
    }
}
