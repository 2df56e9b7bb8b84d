// Stand-in for the AWS SDK's com.amazonaws.mobile.client.results.SignInState.
package com.amazonaws.mobile.client.results;

public enum SignInState {
    SMS_MFA,
    NEW_PASSWORD_REQUIRED,
    DONE
}
