/*
 * Collects a verification code and a new password, checks the password format with InputCheckUtils
 * and checks that both fields have content. It then passes the trimmed values to the hosting
 * ForgotPasswordActivity through didSetNewPassword. The host is captured in onAttach, and a
 * SHOW/HIDE label toggles whether the password is masked.
 */
package com.LANROBEX.PlayStore.ModernForms;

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

import com.LANROBEX.PlayStore.ModernForms.utils.InputCheckUtils;
import com.zentetec.light.common.utils.OnClickUtils;

public class ResetPasswordFragment extends Fragment implements View.OnClickListener {
    ForgotPasswordActivity mForgotPasswordActivity;
    TextView codeView;
    EditText passwordView;
    Button update;
    private TextView mTv_show_hide;
    /**
     * True while the password is shown as plain text; reset to false each time the view is
     * created.
     */
    private boolean isShow;

    /**
     * The arguments bundle is empty.
     */
    public static ResetPasswordFragment newInstance(){
        ResetPasswordFragment fragment = new ResetPasswordFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_reset_password, container, false);
        codeView = (TextView) v.findViewById(R.id.update_code_textview);
        passwordView = v.findViewById(R.id.update_password_textview);
        update=(Button)v.findViewById(R.id.update_submit_button);
        update.setOnClickListener(this);
        mTv_show_hide = (TextView) v.findViewById(R.id.tv_show_hide);
        mTv_show_hide.setOnClickListener(this);
        isShow = false;

        return v;
    }

    @Override
    public void onClick(View view) {
        // Clicks that OnClickUtils.isFastClick() reports as rapid repeats are dropped, which
        // prevents duplicate submissions.
        if (OnClickUtils.isFastClick()) {
            return;
        }
        if(view==update){
            // The password format is checked first, so a malformed password shows the format
            // dialog even when the code is empty.
            if(!InputCheckUtils.checkPassword(passwordView.getText().toString().trim())){
                // The dialog needs a context; once the fragment is detached there is none, and the
                // click is ignored.
                if (getContext()!=null){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setCancelable(true);
                    builder.setTitle(R.string.alter_dialog_title);
                    builder.setMessage(getString(R.string.password_format));
                    builder.setPositiveButton("OK",null);
                    builder.show();
                }
                return;
            }
            // Both fields are trimmed, so whitespace-only input counts as empty.
            if(codeView.getText().toString().trim().length()>0&&passwordView.getText().toString().trim().length()>0){
                mForgotPasswordActivity.didSetNewPassword(passwordView.getText().toString().trim(),codeView.getText().toString().trim());
            }
            else{
                // The host activity serves as the dialog context.
                AlertDialog.Builder builder = new AlertDialog.Builder(mForgotPasswordActivity);
                builder.setCancelable(true);
                builder.setTitle(R.string.alter_dialog_title);
                builder.setMessage("Please Fillout all fields.");
                builder.setPositiveButton("OK",null);
                builder.show();
            }
        }else if (view == mTv_show_hide){
            isShow = !isShow;
            // HideReturnsTransformationMethod shows the text plainly; PasswordTransformationMethod
            // masks it.
            if (isShow){
                mTv_show_hide.setText("HIDE");
                passwordView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }else {
                mTv_show_hide.setText("SHOW");
                passwordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            // Keeps the cursor at the end of the text after the transformation change, or at 0
            // when the field is empty.
            passwordView.setSelection(TextUtils.isEmpty(passwordView.getText()) ? 0 : passwordView.length());
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not a ForgotPasswordActivity.
        mForgotPasswordActivity=(ForgotPasswordActivity)context;
    }
}
