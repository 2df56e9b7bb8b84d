/*
 * Sign-up form hosted by LoginActivity: it reads username, email, confirmation email and password,
 * validates them in a fixed order, and hands the trimmed values to LoginActivity.signUpAsUser. The
 * first check that fails shows an alert with its message and stops. A separate SHOW/HIDE label
 * toggles whether the password is masked, tracked by isShow. The host context is kept from
 * onAttach to onDetach and is used both for the hand-off and for the dialogs.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.LoginActivity;
import com.LANROBEX.PlayStore.ModernForms.utils.InputCheckUtils;
import com.zentetec.light.common.utils.OnClickUtils;

public class SignUpFragment extends Fragment implements View.OnClickListener {
    /**
     * Bound in onCreateView; every read trims the text, so surrounding spaces never reach the
     * sign-up call.
     */
    EditText etUserName,etEmail, etConfirmEmail, etPassword;
    Button submitButton;
    Context mContext;

    /**
     * True while the password is shown as plain text; reset to false whenever the view is built.
     */
    private boolean isShow;
    private TextView mTv_show_hide;


    public static SignUpFragment newInstance(){
        SignUpFragment fragment = new SignUpFragment();

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_sign_up, container, false);
        etUserName = view.findViewById(R.id.signup_username_textview);
        etEmail = view.findViewById(R.id.signup_email_textview);
        etConfirmEmail = view.findViewById(R.id.signup_confirmemail_textview);
        etPassword = view.findViewById(R.id.signup_password_textview);
        submitButton = view.findViewById(R.id.signup_signup_button);
        submitButton.setOnClickListener(this);
        mTv_show_hide = view.findViewById(R.id.tv_show_hide);
        mTv_show_hide.setOnClickListener(this);
        isShow = false;

        return view;
    }

    @Override
    public void onClick(View v) {

        if(v == submitButton){
            // Returns before any validation when OnClickUtils.isFastClick reports a repeat tap, so
            // a burst of taps does not start several sign-ups.
            if(OnClickUtils.isFastClick())
                return;
            // Only email and password are required here, and a value of spaces only counts as
            // blank after trim. The username may be empty; it is filled in further down.
            if((etEmail.getText().toString().trim().length()<=0) || (etPassword.getText().toString().trim().length()<=0)){
                showMsgDialog("Please Fill out the all fields.");
                return;
            }

            if(!etEmail.getText().toString().trim().equals(etConfirmEmail.getText().toString().trim())){
                showMsgDialog("The emails entered do not match. Please check your input and try again.");
                return;
            }

            String uName = etUserName.getText().toString().trim();
            // Taken from the confirmation field, which equals the email field once the check above
            // has passed, and lowercased before the format check.
            String strEmail = etConfirmEmail.getText().toString().trim().toLowerCase();
            String strPassword = etPassword.getText().toString().trim();
            // Email format is checked before password format, so a form that fails both shows only
            // the email message.
            if(!InputCheckUtils.isEmailValid(strEmail)){
                showMsgDialog("Please enter a valid email.");
                return;
            }else if(!InputCheckUtils.checkPassword(strPassword)){
                showMsgDialog(getString(R.string.password_format));
                return;
            }
            // If the host is not a LoginActivity, or the fragment is detached and mContext is
            // null, the tap ends silently with no dialog.
            if(mContext instanceof LoginActivity) {
                // An empty username is sent as the literal "---", so signUpAsUser always receives
                // a non-empty name.
                if (uName.length() > 0){
                    ((LoginActivity) mContext).signUpAsUser(uName, strEmail, strPassword);
                } else {
                    ((LoginActivity) mContext).signUpAsUser("---", strEmail, strPassword);
                }
            }
        }else if (v == mTv_show_hide){
            // Each tap on the label flips isShow, and the label then names what the next tap will
            // do: HIDE while the password is visible, SHOW while it is masked.
            isShow =!isShow;
            if (isShow){
                mTv_show_hide.setText("HIDE");
                // HideReturnsTransformationMethod shows the characters as plain text;
                // PasswordTransformationMethod in the else branch masks them.
                etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }else {
                mTv_show_hide.setText("SHOW");
                etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            // 光标显示到文字末尾位置
            etPassword.setSelection(TextUtils.isEmpty(etPassword.getText().toString()) ? 0 : etPassword.length());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the instanceof check in onClick fails once the fragment is detached.
        mContext = null;
    }

    /**
     * Builds and shows a cancelable alert on mContext with the shared title and one OK button; its
     * null listener means the button only dismisses the dialog.
     */
    private void showMsgDialog(String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setCancelable(true);
        dialog.setTitle(R.string.alter_dialog_title);
        dialog.setMessage(message);
        dialog.setPositiveButton("OK", null);
        dialog.show();
    }
}
