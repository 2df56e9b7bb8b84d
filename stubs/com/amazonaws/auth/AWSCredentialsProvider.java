// Stand-in for the AWS SDK's com.amazonaws.auth.AWSCredentialsProvider: the in-process cloud signs nothing,
// so it only marks what the code hands to the clients.
package com.amazonaws.auth;

public interface AWSCredentialsProvider {
}
