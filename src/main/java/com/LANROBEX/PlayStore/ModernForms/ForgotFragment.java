/*
 * Shows a password-recovery form with one email field and a submit button, and passes a non-empty,
 * normalized address to the hosting ForgotPasswordActivity. The host reference is captured in
 * onAttach, so the fragment only works inside that activity; an empty field brings up an alert
 * dialog instead.
 */
package com.LANROBEX.PlayStore.ModernForms;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.zentetec.light.common.utils.OnClickUtils;

/**
 * 忘记密码页面
 */
public class ForgotFragment extends Fragment implements View.OnClickListener {
    View mView;
    Button submitButton;
    TextView emailTextView;

    public static ForgotFragment newInstance() {
        ForgotFragment fragment = new ForgotFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_forgot, container, false);
        submitButton = (Button) mView.findViewById(R.id.forgot_submit);
        emailTextView = (TextView) mView.findViewById(R.id.forgot_email_textfield);
        submitButton.setOnClickListener(this);
        return mView;
    }

    /**
     * Assigned in onAttach; onClick uses it both for the submit call and as the dialog's context.
     */
    ForgotPasswordActivity mForgotPasswordActivity;

    @Override
    public void onClick(View view) {
        // Taps that OnClickUtils reports as too fast are ignored before any other handling.
        if(OnClickUtils.isFastClick()) {
            return;
        }
        if (view == submitButton) {
            if (emailTextView.getText().toString().trim().length() > 0) {
                mForgotPasswordActivity.didClickForgotPassword(emailTextView.getText().toString().trim().toLowerCase());
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(mForgotPasswordActivity);
                builder.setCancelable(true);
                builder.setTitle(R.string.alter_dialog_title);
                builder.setMessage("Please Fillout the email field.");
                builder.setPositiveButton("OK", null);
                builder.show();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is any other activity.
        mForgotPasswordActivity = (ForgotPasswordActivity) context;
    }
}
