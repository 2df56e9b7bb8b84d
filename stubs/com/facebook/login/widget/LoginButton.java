// Stand-in for Facebook Login's LoginButton (a Button, used in a layout): a click logs in through the login
// stand-in (LoginManager) and the registered callback hears the outcome.
package com.facebook.login.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends AppCompatButton {
    private CallbackManager callbackManager;
    private List<String> permissions = new ArrayList<>();

    public LoginButton(Context context) {
        super(context);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (TextUtils.isEmpty(getText())) {
            setText("Continue with Facebook");
        }
        setOnClickListener(v -> {
            if (callbackManager != null) {
                LoginManager.getInstance().logInFrom(callbackManager);
            }
        });
    }

    /**
     * The permissions are kept but never handed to the login, unlike the SDK's button, which asks
     * Facebook for them when it logs in.
     */
    public void setReadPermissions(List<String> permissions) {
        this.permissions = new ArrayList<>(permissions);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        if (callbackManager instanceof CallbackManager.Impl) {
            ((CallbackManager.Impl) callbackManager).loginCallback = callback;
        }
    }
}
