// Stand-in for the AWS SDK's com.amazonaws.mobile.client.SignOutOptions.
package com.amazonaws.mobile.client;

public class SignOutOptions {
    private final boolean signOutGlobally;

    private SignOutOptions(boolean signOutGlobally) {
        this.signOutGlobally = signOutGlobally;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isSignOutGlobally() {
        return signOutGlobally;
    }

    /**
     * Only the global flag is kept; the SDK's builder also offers invalidateTokens.
     */
    public static class Builder {
        private boolean signOutGlobally;

        public Builder signOutGlobally(boolean signOutGlobally) {
            this.signOutGlobally = signOutGlobally;
            return this;
        }

        public SignOutOptions build() {
            return new SignOutOptions(signOutGlobally);
        }
    }
}
