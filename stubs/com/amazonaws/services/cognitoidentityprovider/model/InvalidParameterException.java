// Stand-in for the AWS SDK's Cognito user pool error InvalidParameterException (thrown by the in-process cloud, standin.Cloud).
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonClientException;

public class InvalidParameterException extends AmazonClientException {
    public InvalidParameterException(String message) {
        super(message);
    }
}
