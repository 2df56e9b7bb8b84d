/*
 * Runs the password-reset flow against a Cognito user pool in two steps, each shown as a fragment
 * in one container. didClickForgotPassword asks the pool to start a reset for a username. When the
 * service asks for the code, the handler keeps the continuation in theContinuation and swaps in
 * the reset fragment. didSetNewPassword then feeds the new password and code into that
 * continuation. The same handler reports the result: success closes the screen and failure shows a
 * toast.
 */
package com.LANROBEX.PlayStore.ModernForms;

import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.LANROBEX.PlayStore.ModernForms.manager.WacUserManager;
import com.LANROBEX.PlayStore.ModernForms.utils.AppUtils;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException;
import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException;

public class ForgotPasswordActivity extends AppCompatActivity {

    /**
     * Set only by getResetCode. didSetNewPassword does nothing while it is null, so the code step
     * must arrive before a new password can be sent.
     */
    ForgotPasswordContinuation theContinuation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        FrameLayout contentView = (FrameLayout) findViewById(R.id.forgot_fragment_view);

        // Picks the first fragment: the username form when no continuation is held, otherwise the
        // reset form.
        if (theContinuation == null)
        {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.forgot_fragment_view, new ForgotFragment());
            ft.commit();
        }
        else
        {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.forgot_fragment_view, new ResetPasswordFragment());
            ft.commit();
        }

        // tablet
        if (AppUtils.isTablet())
            AppUtils.setIvLogoForTablet((ImageView) findViewById(R.id.login_logoview2));
    }

    void didClickForgotPassword(String theUser)
    {
        final ForgotPasswordActivity forgotActivity = this;

        // The username goes to the pool as given, with no validation here.
        CognitoUser cognitoUser = WacUserManager.getInstance().getPool().getUser(theUser);

        // The callbacks run later, once the service answers, and the same handler object serves
        // both the first request and the later continueTask call.
        cognitoUser.forgotPasswordInBackground(new ForgotPasswordHandler() {
            @Override
            public void onSuccess() {
                // User's password is changed
                Toast.makeText(MyApplication.getContext(), "Update password successfully", Toast.LENGTH_SHORT).show();
                // After the password change succeeds, onBackPressed leaves this screen.
                onBackPressed();
            }

            @Override
            public void getResetCode(ForgotPasswordContinuation forgotPasswordContinuation) {

                // Skips the swap when the activity is finishing, since changing its fragments then
                // would be pointless.
                if (!forgotActivity.isFinishing())
                {
                    String.valueOf(forgotPasswordContinuation.getParameters());
                    // Stored so that didSetNewPassword can resume this same request.
                    theContinuation = forgotPasswordContinuation;

                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.forgot_fragment_view, new ResetPasswordFragment());
                    // The callback can arrive after the activity has saved its state, where a
                    // plain commit would throw, so the replace is allowed to be lost on restore.
                    ft.commitAllowingStateLoss();
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d("AWS:", " --forgot pwd fail, " + e);
                String message;
                // A wrong code and too many attempts get their own messages; every other exception
                // gets a generic one, with the detail only in the log.
                if (e instanceof CodeMismatchException)
                    message = "The verification code entered is incorrect.";
                else if (e instanceof LimitExceededException)
                    message = "Attempt limit exceeded, please try after some time.";
                else
                    message = "An unexpected error has occurred. Please try again.";

                Toast.makeText(MyApplication.getContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    void didSetNewPassword(String newPwd, String verificationCode)
    {
        // Without a continuation from getResetCode there is no pending request, so the call is
        // silently ignored.
        if (theContinuation != null)
        {
            theContinuation.setPassword(newPwd);
            theContinuation.setVerificationCode(verificationCode);
            // Sends the password and code; the result comes back through onSuccess or onFailure of
            // the handler created in didClickForgotPassword.
            theContinuation.continueTask();
        }
    }
}
