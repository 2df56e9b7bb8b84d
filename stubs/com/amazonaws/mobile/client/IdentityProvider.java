// Stand-in for the AWS SDK's com.amazonaws.mobile.client.IdentityProvider (the provider keys of the identity pool).
package com.amazonaws.mobile.client;

public enum IdentityProvider {
    GOOGLE("accounts.google.com"),
    FACEBOOK("graph.facebook.com");

    private final String key;

    IdentityProvider(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
