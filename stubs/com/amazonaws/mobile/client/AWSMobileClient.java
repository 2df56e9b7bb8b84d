// Stand-in for the AWS SDK's AWSMobileClient: sign-up, sign-in, federated sign-in, user state and sign-out
// against the in-process cloud (standin.Cloud). Callbacks come on the calling thread.
package com.amazonaws.mobile.client;

import android.content.Context;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobile.client.results.SignInResult;
import com.amazonaws.mobile.client.results.SignInState;
import com.amazonaws.mobile.client.results.SignUpResult;
import com.amazonaws.mobile.config.AWSConfiguration;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Cloud;

public final class AWSMobileClient implements AWSCredentialsProvider {
    private static final AWSMobileClient INSTANCE = new AWSMobileClient();

    private final List<UserStateListener> listeners = new ArrayList<>();
    private String region;
    private String poolProvider;      // "cognito-idp.<region>.amazonaws.com/<pool id>"
    // the session: a user-pool id token, or a federated provider key and token
    private String provider;
    private String token;
    private String identityId;
    private UserState lastState;

    public static AWSMobileClient getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, Callback<UserStateDetails> callback) {
        Cloud.get().attach(context);
        try {
            JSONObject pool = new AWSConfiguration(context).optJsonObject("CognitoUserPool");
            synchronized (this) {
                region = pool.getString("Region");
                poolProvider = "cognito-idp." + region + ".amazonaws.com/" + pool.getString("PoolId");
            }
        } catch (Exception e) {
            callback.onError(e);
            return;
        }
        callback.onResult(stateDetails());
    }

    public void addUserStateListener(UserStateListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void currentUserState(Callback<UserStateDetails> callback) {
        callback.onResult(stateDetails());
    }

    public void signUp(String username, String password, Map<String, String> userAttributes,
                       Map<String, String> validationData, Callback<SignUpResult> callback) {
        try {
            String email = userAttributes.containsKey("email") ? userAttributes.get("email") : username;
            Cloud.get().signUpUser(email, password, userAttributes.get("given_name"));
        } catch (Exception e) {
            callback.onError(e);
            return;
        }
        // the pool confirms users at sign-up, so no code is sent
        callback.onResult(new SignUpResult(true, null));
    }

    public void signIn(String username, String password, Map<String, String> validationData, Callback<SignInResult> callback) {
        String idToken;
        try {
            idToken = Cloud.get().signInUser(username, password);
        } catch (Exception e) {
            callback.onError(e);
            return;
        }
        synchronized (this) {
            provider = poolProvider;
            token = idToken;
            identityId = Cloud.get().identityIdFor(region, poolProvider, idToken);
        }
        stateDetails();
        // This stub always reports DONE, unlike the real AWSMobileClient, which can also answer
        // with other sign-in states, such as a new password or an MFA code being required.
        callback.onResult(new SignInResult(SignInState.DONE));
    }

    public void federatedSignIn(String providerKey, String providerToken, Callback<UserStateDetails> callback) {
        String id;
        try {
            id = Cloud.get().identityIdFor(region == null ? "us-east-1" : region, providerKey, providerToken);
        } catch (Exception e) {
            callback.onError(e);
            return;
        }
        synchronized (this) {
            provider = providerKey;
            token = providerToken;
            identityId = id;
        }
        callback.onResult(stateDetails());
    }

    public synchronized String getIdentityId() {
        return identityId;
    }

    /** The signed-in user-pool user (the pool's current user), or null. */
    public synchronized String getUsername() {
        return poolToken() == null ? null : Cloud.get().emailOfToken(token);
    }

    public synchronized boolean isSignedIn() {
        return token != null;
    }

    public void signOut(SignOutOptions options, Callback<Void> callback) {
        synchronized (this) {
            if (options.isSignOutGlobally() && token != null && token.equals(poolToken())) {
                Cloud.get().signOutUserEverywhere(token);
            }
            provider = null;
            token = null;
            identityId = null;
        }
        stateDetails();
        callback.onResult(null);
    }

    private String poolToken() {
        return poolProvider != null && poolProvider.equals(provider) ? token : null;
    }

    /** The state as the cloud sees the session now; listeners hear of every change. */
    private UserStateDetails stateDetails() {
        UserStateDetails details;
        synchronized (this) {
            Map<String, String> map = new HashMap<>();
            UserState state;
            String tokenState = token == null ? "unknown" : Cloud.get().tokenStateOf(token);
            if ("valid".equals(tokenState)) {
                state = UserState.SIGNED_IN;
                map.put("provider", provider);
                map.put("token", token);
            } else if ("invalid".equals(tokenState)) {
                state = poolToken() != null ? UserState.SIGNED_OUT_USER_POOLS_TOKENS_INVALID
                        : UserState.SIGNED_OUT_FEDERATED_TOKENS_INVALID;
            } else {
                // no session, or one that this cloud never issued (e.g. after a reset)
                provider = null;
                token = null;
                identityId = null;
                state = UserState.SIGNED_OUT;
            }
            details = new UserStateDetails(state, map);
            if (state == lastState) {
                return details;
            }
            lastState = state;
        }
        List<UserStateListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<>(listeners);
        }
        for (UserStateListener l : copy) {
            l.onUserStateChanged(details);
        }
        return details;
    }
}
