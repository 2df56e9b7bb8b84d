/*
 * Lets a signed-in user change their password from a form with current, new and confirm fields, a
 * show/hide toggle and an update button. The update tap reads and trims the three fields, checks
 * them locally, then asks the current user of the WacUserManager pool to change the password in
 * the background. The result arrives in a GenericHandler callback, and both outcomes are reported
 * in an alert dialog. mContext is set in onAttach and cleared in onDetach, and the callbacks check
 * it so a reply that arrives after the fragment has left its activity touches no views.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;
import com.LANROBEX.PlayStore.ModernForms.manager.WacUserManager;
import com.LANROBEX.PlayStore.ModernForms.utils.AppUtils;
import com.LANROBEX.PlayStore.ModernForms.utils.InputCheckUtils;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.zentetec.light.common.utils.OnClickUtils;

public class PasswordUpdateFragment extends Fragment implements View.OnClickListener {

    View mView;
    private Context mContext;


    EditText etOriginPwd;
    EditText etNewPwd;
    EditText etConfirmPwd;
    Button updateButton;
    private TextView mTv_show_hide;
    /**
     * Flipped on each tap of the show/hide label and reset to false in onCreateView, so a newly
     * created view always starts with masked fields.
     */
    private boolean isShow;//是否可以明文显示

    public static PasswordUpdateFragment newInstance() {
        return new PasswordUpdateFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_password_update, container, false);

        etOriginPwd = mView.findViewById(R.id.password_current_textview);
        etNewPwd = mView.findViewById(R.id.password_password_textview);
        etConfirmPwd = mView.findViewById(R.id.password_confirm_password);
        updateButton = mView.findViewById(R.id.password_update_button);
        updateButton.setOnClickListener(this);
        mTv_show_hide = mView.findViewById(R.id.tv_show_hide);

        // Only on tablets is the logo image adjusted through AppUtils.
        if (AppUtils.isTablet()) {
            ImageView ivLogo = mView.findViewById(R.id.imageView27);

            AppUtils.setIvLogoForTablet(ivLogo);
        }

        mTv_show_hide.setOnClickListener(this);
        isShow=false;
        return mView;
    }


    // -------------- Click

    @Override
    public void onClick(View v) {
        MainActivity mActivity = (MainActivity) getActivity();
        if (v == updateButton) {
            // When OnClickUtils.isFastClick reports true the tap is dropped, so a quick double tap
            // does not start two change requests.
            if (OnClickUtils.isFastClick()) return;
            didClickUpdatePassword();
        } else if (v == mTv_show_hide) {
            //隐藏或显示密码
            isShow = !isShow;
            if (isShow) {//文本
                mTv_show_hide.setText("HIDE");
                // HideReturnsTransformationMethod shows the characters as typed, while
                // PasswordTransformationMethod below masks them again.
                etOriginPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                etNewPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                etConfirmPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                mTv_show_hide.setText("SHOW");
                etOriginPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                etNewPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                etConfirmPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            // Keep the cursor at the end of each field
            etOriginPwd.setSelection(TextUtils.isEmpty(etOriginPwd.getText()) ? 0 : etOriginPwd.length());
            etNewPwd.setSelection(TextUtils.isEmpty(etNewPwd.getText()) ? 0 : etNewPwd.length());
            etConfirmPwd.setSelection(TextUtils.isEmpty(etConfirmPwd.getText()) ? 0 : etConfirmPwd.length());
        }


    }


    /**
     * Checks run in a fixed order: current and new not empty, new equal to confirm, format
     * accepted, then the request. For example, new " pass1 " and confirm "pass1" both trim to
     * "pass1" and match. A filled new field with an empty confirm gives the mismatch message, not
     * the empty-field one, because confirm is not part of the emptiness test.
     */
    public void didClickUpdatePassword() {
        String original = etOriginPwd.getText().toString().trim(); // Trim surrounding whitespace
        String new1 = etNewPwd.getText().toString().trim(); // Trim surrounding whitespace
        String confirm = etConfirmPwd.getText().toString().trim(); // Trim surrounding whitespace
        if ((original.length() > 0) && (new1.length() > 0)) {
            if (new1.equals(confirm)) {
                // confirm equals new1 here, so this validates the password that will be sent.
                boolean checkPassword = InputCheckUtils.checkPassword(confirm);
                if (!checkPassword) {
                    showDialogMsg(getString(R.string.password_format), null);
                    return;
                }

                //change Password
                WacUserManager.getInstance().getPool().getCurrentUser().changePasswordInBackground(original, new1, new GenericHandler() {
                    @Override
                    public void onSuccess() { // Password Changed
                        // mContext is null once onDetach has run, so a late success changes
                        // nothing on screen.
                        if (mContext != null) {
                            etOriginPwd.setText("");
                            etNewPwd.setText("");
                            etConfirmPwd.setText("");
                            // Only the OK button runs this listener. The dialog is cancelable, so
                            // dismissing it any other way leaves the user on this screen.
                            showDialogMsg("Your password has been updated Successfully.\nThank you.", (dialog, which) -> {
                                if (mContext instanceof MainActivity) {
                                    MainActivity mActivity = (MainActivity) mContext;
                                    mActivity.onBackPressed();
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        if (mContext != null) {
                            Log.d("AWS:", " --update pwd fail, " + exception);
                            String strExceptionMessage = "There was an unexpected error updating your password.\nPlease try again.";
                            // A wrong current password keeps the typed values so the user can
                            // correct them. Every other failure clears all three fields.
                            if ((exception instanceof NotAuthorizedException)) {
                                strExceptionMessage = "The original password entered is incorrect.";
                            } else {
                                etOriginPwd.setText("");
                                etNewPwd.setText("");
                                etConfirmPwd.setText("");
                            }

                            showDialogMsg(strExceptionMessage, null);
                        }
                    }
                });
            } else {
                showDialogMsg("The new password you entered does not match in both the new and confirm fields.\nPlease update and try again.", null);
            }
        } else {// empty field
            showDialogMsg("One ore more fields are empty.\nPlease fill out all fields.", null);
        }

    }

    /**
     * Shows nothing when the activity is gone or finishing, or when msg is empty. A null listener
     * makes OK simply close the dialog.
     */
    private void showDialogMsg(String msg, DialogInterface.OnClickListener listener) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (!TextUtils.isEmpty(msg)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(true);
                builder.setTitle(R.string.alter_dialog_title);
                builder.setMessage(msg);

                builder.setPositiveButton("OK", listener);

                builder.show();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so the async callbacks and the success dialog can reach the host activity.
        this.mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mContext = null;
    }
}
