// Stand-in for Facebook Login (a sign-in service): logs in this machine's Facebook account, which tests set with
// setMachineAccount (an account may lack an email); with no account the login is cancelled, and setMachineError
// makes it fail. Results come on the main looper.
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private static String machineEmail;
    private static String machineName;
    private static String machineToken;
    private static String machineError;
    private static String issuedToken;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Tests: this machine's Facebook account (email may be null; email and name null: none). Logs out. */
    public static synchronized void setMachineAccount(String email, String name, String token) {
        machineEmail = email;
        machineName = name;
        machineToken = token;
        machineError = null;
        issuedToken = null;
        AccessToken.setCurrentAccessToken(null);
    }

    /** Tests: the next logins fail with this message (null: they don't). */
    public static synchronized void setMachineError(String message) {
        machineError = message;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        if (callbackManager instanceof CallbackManager.Impl) {
            ((CallbackManager.Impl) callbackManager).loginCallback = null;
        }
    }

    /** What the login button starts: the outcome goes to the callback registered on the manager. */
    public void logInFrom(CallbackManager callbackManager) {
        new Handler(Looper.getMainLooper()).post(() -> {
            FacebookCallback<LoginResult> callback = callbackManager instanceof CallbackManager.Impl
                    ? ((CallbackManager.Impl) callbackManager).loginCallback : null;
            AccessToken token;
            String error;
            synchronized (LoginManager.class) {
                error = machineError;
                token = machineEmail == null && machineName == null ? null : new AccessToken(token(), userId());
                if (error == null && token != null) {
                    issuedToken = token.getToken();
                }
            }
            if (error == null && token != null) {
                AccessToken.setCurrentAccessToken(token);
            }
            if (callback == null) {
                return;
            }
            if (error != null) {
                callback.onError(new FacebookException(error));
            } else if (token == null) {
                callback.onCancel();
            } else {
                callback.onSuccess(new LoginResult(token));
            }
        });
    }

    /** The Graph API's /me for this token: the requested fields the account has, or null for an unknown token. */
    public static synchronized JSONObject me(AccessToken accessToken, String fields) {
        if (accessToken == null || (machineEmail == null && machineName == null) || !accessToken.getToken().equals(issuedToken)) {
            return null;
        }
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                switch (field.trim()) {
                    case "id":
                        me.put("id", userId());
                        break;
                    case "name":
                        me.putOpt("name", machineName);
                        break;
                    case "email":
                        me.putOpt("email", machineEmail);
                        break;
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return me;
    }

    private static String userId() {
        String who = machineEmail != null ? machineEmail : machineName;
        return String.valueOf(Math.abs(UUID.nameUUIDFromBytes(who.getBytes(StandardCharsets.UTF_8)).getLeastSignificantBits()));
    }

    /** A fresh token per login, JWT-shaped so that the identity pool stand-in can tell whose it is (the user id). */
    private static String token() {
        if (machineToken != null) {
            return machineToken;
        }
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String claims = "{\"sub\":\"" + userId() + "\",\"nonce\":\"" + UUID.randomUUID() + "\"}";
        return "EAA" + b64.encodeToString("{}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString("unsigned".getBytes(StandardCharsets.UTF_8));
    }
}
