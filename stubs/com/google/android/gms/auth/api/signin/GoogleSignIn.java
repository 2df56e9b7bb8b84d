// Stand-in for Google Sign-In (a sign-in service): signs in this machine's account, which tests set with
// setMachineAccount. The sign-in activity's result decides: no data is a cancel (status 12501), no account
// an error (12500). Id tokens are JWT-shaped (email, name claims), made fresh at each sign-in unless one is set.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

public final class GoogleSignIn {
    private static String machineEmail;
    private static String machineName;
    private static String machineToken;
    private static GoogleSignInAccount lastSignedIn;

    private GoogleSignIn() {
    }

    /** Tests: the Google account of this machine (null email: none); idToken null makes fresh ones. Signs out. */
    public static synchronized void setMachineAccount(String email, String name, String idToken) {
        machineEmail = email;
        machineName = name;
        machineToken = idToken;
        lastSignedIn = null;
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedIn;
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static synchronized Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Tasks.forException(new ApiException(new Status(12501)));
        }
        if (machineEmail == null) {
            return Tasks.forException(new ApiException(new Status(12500)));
        }
        lastSignedIn = account();
        return Tasks.forResult(lastSignedIn);
    }

    static synchronized void signOut() {
        lastSignedIn = null;
    }

    static synchronized GoogleSignInAccount refresh() {
        if (lastSignedIn == null || machineEmail == null) {
            return null;
        }
        lastSignedIn = account();
        return lastSignedIn;
    }

    private static GoogleSignInAccount account() {
        String id = UUID.nameUUIDFromBytes(machineEmail.getBytes(StandardCharsets.UTF_8)).toString();
        String token = machineToken;
        if (token == null) {
            JSONObject claims = new JSONObject();
            try {
                long now = System.currentTimeMillis() / 1000;
                claims.put("iss", "accounts.google.com").put("sub", id).put("email", machineEmail)
                        .put("name", machineName).put("iat", now).put("exp", now + 3600)
                        .put("nonce", UUID.randomUUID().toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            token = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + "."
                    + b64.encodeToString("unsigned".getBytes(StandardCharsets.UTF_8));
        }
        return new GoogleSignInAccount(id, machineEmail, machineName, token);
    }
}
