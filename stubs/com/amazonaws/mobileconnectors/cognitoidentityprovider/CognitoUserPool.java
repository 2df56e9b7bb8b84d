// Stand-in for the AWS SDK's CognitoUserPool: users of the in-process cloud's user pool (standin.Cloud).
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.content.Context;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.regions.Regions;

public class CognitoUserPool {
    public CognitoUserPool(Context context, String userPoolId, String clientId, String clientSecret, Regions region) {
    }

    public CognitoUser getUser(String userId) {
        return new CognitoUser(userId);
    }

    /** The user signed in to this pool (through AWSMobileClient), or a user with no name. */
    public CognitoUser getCurrentUser() {
        return new CognitoUser(AWSMobileClient.getInstance().getUsername());
    }
}
