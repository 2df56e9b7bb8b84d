// Stand-in for the AWS SDK's CognitoUser: forgot and change password against the in-process cloud
// (standin.Cloud); the handlers are called on the main thread, as the SDK's background calls do.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.os.Handler;
import android.os.Looper;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;

import standin.Cloud;

public class CognitoUser {
    private final String userId;

    CognitoUser(String userId) {
        this.userId = userId;
    }

    public void forgotPasswordInBackground(final ForgotPasswordHandler handler) {
        Handler main = new Handler(Looper.getMainLooper());
        try {
            // The cloud call runs on the caller's thread and only the handler is posted; the SDK
            // does the request on a background thread.
            Cloud.get().forgotPassword(userId);
        } catch (Exception e) {
            main.post(() -> handler.onFailure(e));
            return;
        }
        ForgotPasswordContinuation continuation = new ForgotPasswordContinuation(userId, handler);
        main.post(() -> handler.getResetCode(continuation));
    }

    public void changePasswordInBackground(String oldUserPassword, String newUserPassword, final GenericHandler handler) {
        Handler main = new Handler(Looper.getMainLooper());
        try {
            if (userId == null) {
                throw new NotAuthorizedException("User is not authenticated");
            }
            Cloud.get().changePassword(userId, oldUserPassword, newUserPassword);
        } catch (Exception e) {
            main.post(() -> handler.onFailure(e));
            return;
        }
        main.post(handler::onSuccess);
    }
}
