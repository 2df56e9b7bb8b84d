/*
 * Builds the login form and hands every action to the LoginActivity host. On view creation it
 * reads the fingerprint flag and stored credentials from the shared preferences to decide whether
 * the fingerprint login button shows and how the switch is drawn. The switch toggles and saves
 * that flag, and the login button checks the trimmed email and password before calling
 * loginAsUser. It also toggles password masking, colors and links the terms text, and passes the
 * terms checkbox state to the activity. onCreateView uses mLoginActivity right away, so the
 * fragment must be attached to a LoginActivity by then.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.LoginActivity;
import com.LANROBEX.PlayStore.ModernForms.activity.TermsOfServiceActivity;
import com.LANROBEX.PlayStore.ModernForms.listener.OnSingleClickListener;

public class LoginFragment extends Fragment {

    View mView;

    /**
     * Non-null only while attached to a LoginActivity; any other host leaves it null.
     */
    LoginActivity mLoginActivity;
    EditText emailField;
    EditText passwordField;
    Button loginButton;
    Button forgotPassword;
    private TextView mTv_show_hide;
    /**
     * False means the password is masked; reset to masked each time the view is built.
     */
    private boolean isShow;
    private ImageView mIv_switch;
    /**
     * In-memory copy of the stored fingerprint flag, kept in step by enablePrint.
     */
    private boolean isPrintOn;
    private LinearLayout mLl_terms_of_service;

    public LoginFragment() {
        // Required empty public constructor
    }

    public static LoginFragment newInstance() {

        LoginFragment fragment = new LoginFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        mView = inflater.inflate(R.layout.fragment_login, container, false);

        emailField = mView.findViewById(R.id.login_email);
        passwordField = mView.findViewById(R.id.login_password);
        loginButton = mView.findViewById(R.id.login_login_button);
        forgotPassword = mView.findViewById(R.id.login_forgot_password_button);
        mTv_show_hide = mView.findViewById(R.id.tv_show_hide);
        mIv_switch = mView.findViewById(R.id.iv_switch);
        Button mIvLoginPrint = mView.findViewById(R.id.iv_login_print);
        isShow = false;

        // Dereferences mLoginActivity, so a host other than LoginActivity fails here with a
        // NullPointerException.
        SharedPreferences sharedPreferences = mLoginActivity.getSharedPreferences("WACPreferences", Context.MODE_PRIVATE);

        boolean isOn = sharedPreferences.getBoolean("isFingerPrintOn", false);
        String fingerEmail = sharedPreferences.getString("fingerEmail", "");
        String fingerPassword = sharedPreferences.getString("fingerPassword", "");

        // All three values must be set to show the button; for example, the flag on but an empty
        // stored password hides it.
        if (isOn && !TextUtils.isEmpty(fingerEmail) && !TextUtils.isEmpty(fingerPassword)) {
            mIvLoginPrint.setVisibility(View.VISIBLE);
        } else {
            mIvLoginPrint.setVisibility(View.GONE);
        }
        // The switch follows the flag alone, even when the credentials are missing and the button
        // is hidden.
        isPrintOn = isOn;

        if (!isPrintOn) {
            mIv_switch.setImageResource(R.drawable.switch_grey);
        } else {
            mIv_switch.setImageResource(R.drawable.warm_switch);
        }

        // A plain listener, unlike the others here, so each rapid tap toggles and saves again.
        mIv_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                enablePrint();

            }
        });

        mIvLoginPrint.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                // The test is false only when mLoginActivity is null, that is after detach.
                if (mLoginActivity instanceof LoginActivity) {
                    mLoginActivity.loginAsFingerPrint();
                }

            }
        });

        loginButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                login();

            }
        });

        forgotPassword.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                Log.d("Login:", "Clicked forgot password");

                if (mLoginActivity instanceof LoginActivity) {
                    mLoginActivity.clickedForgotPassword();
                }
            }
        });

        mTv_show_hide.setOnClickListener(v -> showHide());

        mLl_terms_of_service = mView.findViewById(R.id.ll_terms_of_service);
        TextView mTvTermsOfService = mView.findViewById(R.id.tv_terms_of_service);
        SpannableString mSpannableString = new SpannableString(getResources().getString(R.string.text_terms_of_use));
        // The first length−33 characters are white and the last 33 gray, so a 50-character string
        // gives 0–17 and 17–50; a resource shorter than 33 characters makes the end index negative
        // and setSpan throws.
        mSpannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFF")), 0, mSpannableString.length() - 33, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mSpannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#8F92AB")), mSpannableString.length() - 33, mSpannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTvTermsOfService.setText(mSpannableString);
        mTvTermsOfService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TermsOfServiceActivity receives the address under the "url" extra.
                startActivity(new Intent(getActivity(), TermsOfServiceActivity.class)
                        .putExtra("url", getResources().getString(R.string.url_terms_of_use)));
            }
        });

        CheckBox cbTerms = mView.findViewById(R.id.checkbox_terms);
        cbTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only relays the checked state; the activity decides what it gates.
                mLoginActivity.setTermCheck(isChecked);
            }
        });

        return mView;
    }

    private void enablePrint() {
        // Flips the flag and saves it with apply, which updates the preferences in memory at once
        // and writes to disk later; the fingerprint button's visibility is not recomputed until
        // the view is built again.
        isPrintOn = !isPrintOn;
        SharedPreferences sharedPreferences = mLoginActivity.getSharedPreferences("WACPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isFingerPrintOn", isPrintOn);
        editor.apply();
        if (!isPrintOn) {
            mIv_switch.setImageResource(R.drawable.switch_grey);
        } else {
            mIv_switch.setImageResource(R.drawable.warm_switch);
        }
    }

    private void login() {
        // Trimming means input made only of spaces counts as empty and is rejected below.
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();

        Log.d("Login:", "Clicked " + email);

        if (mLoginActivity instanceof LoginActivity) {

            // Email is checked first, so when both are empty only the email toast shows.
            if (TextUtils.isEmpty(email)) {
                Toast.makeText(mLoginActivity, "Email can not be empty.", Toast.LENGTH_SHORT).show();
                return;
            } else if (TextUtils.isEmpty(password)) {
                Toast.makeText(mLoginActivity, "Password can not be empty.", Toast.LENGTH_SHORT).show();
                return;
            }

            // Reached only with both fields non-empty; whatever the activity does with them is its
            // own concern.
            mLoginActivity.loginAsUser(email, password);
        }
    }

    private void showHide() {
        isShow = !isShow;
        if (isShow) {
            mTv_show_hide.setText("HIDE");
            passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            mTv_show_hide.setText("SHOW");
            passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        // Puts the cursor at the end of the text after the transformation change, or at 0 when the
        // field is empty.
        passwordField.setSelection(TextUtils.isEmpty(passwordField.getText()) ? 0 : passwordField.length());
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof LoginActivity) {
            mLoginActivity = (LoginActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so listeners fired after detach find null and skip their calls.
        mLoginActivity = null;

    }
}
