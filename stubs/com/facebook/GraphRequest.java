// Stand-in for the Facebook SDK's GraphRequest: /me answers with the fields of this machine's Facebook account
// (id, name, and email only when the account has one); the callback comes on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        JSONObject me = LoginManager.me(accessToken, parameters.getString("fields", "id,name"));
        GraphResponse response = new GraphResponse(me, me == null ? "Invalid OAuth access token." : null);
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(me, response));
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
