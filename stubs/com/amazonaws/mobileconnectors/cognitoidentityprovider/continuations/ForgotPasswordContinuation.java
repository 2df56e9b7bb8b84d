// Stand-in for the AWS SDK's ForgotPasswordContinuation: gives the code and new password back to the
// in-process cloud (standin.Cloud); the handler hears the outcome on the main thread.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

import android.os.Handler;
import android.os.Looper;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;

import standin.Cloud;

public class ForgotPasswordContinuation {
    private final String userId;
    private final ForgotPasswordHandler handler;
    private String password;
    private String verificationCode;

    public ForgotPasswordContinuation(String userId, ForgotPasswordHandler handler) {
        this.userId = userId;
        this.handler = handler;
    }

    /** Where the code went. */
    public String getParameters() {
        return "EMAIL " + userId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public void continueTask() {
        Handler main = new Handler(Looper.getMainLooper());
        try {
            Cloud.get().confirmForgotPassword(userId, verificationCode, password);
        } catch (Exception e) {
            main.post(() -> handler.onFailure(e));
            return;
        }
        main.post(handler::onSuccess);
    }
}
