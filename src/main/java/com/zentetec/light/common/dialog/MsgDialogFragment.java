/*
 * Builds an AlertDialog from the values newInstance stores in the fragment arguments: the message,
 * an optional title, the info icon and the button texts. The click listeners are held in fields,
 * not arguments, and are read when the dialog is created, so they must be set before it is shown.
 * One flag given to newInstance decides both whether back cancels the dialog and whether a touch
 * outside it does.
 */
package com.zentetec.light.common.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

/**
 * A message dialog with an OK button and, when a cancel listener is set, a cancel button. Empty
 * button texts fall back to the system's OK and Cancel. The info type shows an info icon.
 */
public class MsgDialogFragment extends BaseDialogFragment {

    private static final String ARG_TITLE = "arg_title";
    private static final String ARG_MSG = "arg_msg";
    private static final String ARG_IS_INFO_TYPE = "arg_is_info_type";
    private static final String ARG_OK_TEXT = "arg_ok_text";
    private static final String ARG_CANCEL_TEXT = "arg_cancel_text";

    private DialogInterface.OnClickListener mOkClickListener;
    private DialogInterface.OnClickListener mCancelClickListener;

    public static MsgDialogFragment newInstance(String title, String msg, boolean cancelable, boolean isInfoType,
                                                String okText, String cancelText) {
        MsgDialogFragment fragment = new MsgDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MSG, msg);
        args.putBoolean(ARG_IS_INFO_TYPE, isInfoType);
        args.putString(ARG_OK_TEXT, okText);
        args.putString(ARG_CANCEL_TEXT, cancelText);
        fragment.setArguments(args);
        // DialogFragment stores this flag itself, and onCreateDialog reads it back through
        // isCancelable().
        fragment.setCancelable(cancelable);
        return fragment;
    }

    public void setOkClickListener(DialogInterface.OnClickListener listener) {
        mOkClickListener = listener;
    }

    public void setCancelClickListener(DialogInterface.OnClickListener listener) {
        mCancelClickListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        String okText = args.getString(ARG_OK_TEXT);
        String cancelText = args.getString(ARG_CANCEL_TEXT);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setMessage(args.getString(ARG_MSG))
                .setPositiveButton(TextUtils.isEmpty(okText) ? getString(android.R.string.ok) : okText, mOkClickListener);
        String title = args.getString(ARG_TITLE);
        // An empty title is left unset, so the dialog shows no title at all.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (args.getBoolean(ARG_IS_INFO_TYPE)) {
            builder.setIcon(android.R.drawable.ic_dialog_info);
        }
        // Without a cancel listener there is no cancel button, whatever cancelText holds.
        if (mCancelClickListener != null) {
            builder.setNegativeButton(TextUtils.isEmpty(cancelText) ? getString(android.R.string.cancel) : cancelText, mCancelClickListener);
        }
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(isCancelable());
        return dialog;
    }
}
