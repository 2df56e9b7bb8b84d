// Stand-in for the AWS SDK's CognitoCachingCredentialsProvider: the identity pool of the in-process cloud
// (standin.Cloud) gives one stable identity id per provider and login.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

import java.util.HashMap;
import java.util.Map;

import standin.Cloud;

public class CognitoCachingCredentialsProvider implements AWSCredentialsProvider {
    private final Regions region;
    private Map<String, String> logins = new HashMap<>();

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.region = region;
        Cloud.get().attach(context);
    }

    public void setLogins(Map<String, String> logins) {
        this.logins = new HashMap<>(logins);
    }

    /** The identity of the first login; null with none. */
    public String getIdentityId() {
        for (Map.Entry<String, String> login : logins.entrySet()) {
            return Cloud.get().identityIdFor(region.getName(), login.getKey(), login.getValue());
        }
        return null;
    }
}
