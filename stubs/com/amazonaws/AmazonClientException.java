// Stand-in for the AWS SDK's com.amazonaws.AmazonClientException (base of the SDK's errors).
package com.amazonaws;

public class AmazonClientException extends RuntimeException {
    public AmazonClientException(String message) {
        super(message);
    }

    public AmazonClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
