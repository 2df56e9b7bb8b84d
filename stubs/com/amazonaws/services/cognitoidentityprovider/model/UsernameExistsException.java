// Stand-in for the AWS SDK's Cognito user pool error UsernameExistsException (thrown by the in-process cloud, standin.Cloud).
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonClientException;

public class UsernameExistsException extends AmazonClientException {
    public UsernameExistsException(String message) {
        super(message);
    }
}
