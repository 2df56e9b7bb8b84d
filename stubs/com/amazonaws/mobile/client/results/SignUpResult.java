// Stand-in for the AWS SDK's com.amazonaws.mobile.client.results.SignUpResult.
package com.amazonaws.mobile.client.results;

/**
 * No user sub, unlike the SDK's SignUpResult.
 */
public class SignUpResult {
    private final boolean confirmationState;
    private final UserCodeDeliveryDetails details;

    public SignUpResult(boolean confirmationState, UserCodeDeliveryDetails details) {
        this.confirmationState = confirmationState;
        this.details = details;
    }

    public boolean getConfirmationState() {
        return confirmationState;
    }

    public UserCodeDeliveryDetails getUserCodeDeliveryDetails() {
        return details;
    }
}
