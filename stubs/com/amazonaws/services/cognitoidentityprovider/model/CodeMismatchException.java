// Stand-in for the AWS SDK's Cognito user pool error CodeMismatchException (thrown by the in-process cloud, standin.Cloud).
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonClientException;

public class CodeMismatchException extends AmazonClientException {
    public CodeMismatchException(String message) {
        super(message);
    }
}
