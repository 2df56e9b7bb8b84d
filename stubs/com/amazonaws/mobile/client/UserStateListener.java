// Stand-in for the AWS SDK's com.amazonaws.mobile.client.UserStateListener.
package com.amazonaws.mobile.client;

public interface UserStateListener {
    void onUserStateChanged(UserStateDetails details);
}
