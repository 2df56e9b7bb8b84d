/*
 * Builds a dialog holding one single-line EditText with the given title, hint and old name, taken
 * from the fragment arguments so they survive recreation. The OK listener is attached after the
 * dialog shows, replacing the button's default handler, and gets the dialog itself so it can
 * dismiss it once the name is accepted. Cancel closes the dialog as usual and calls the cancel
 * listener.
 */
package com.zentetec.light.common.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

/**
 * Asks for a new name, prefilled with the old one. OK hands the entered text to the listener and
 * leaves closing the dialog to it, so an unusable name keeps the dialog open.
 */
public class EditNameDialogFragment extends BaseDialogFragment {

    private static final String ARG_TITLE = "arg_title";
    private static final String ARG_HINT = "arg_hint";
    private static final String ARG_OLD_NAME = "arg_old_name";

    private MyOkClickListener mOkClickListener;
    private DialogInterface.OnClickListener mCancelClickListener;

    public interface MyOkClickListener {
        void onClick(DialogInterface dialog, String newName);
    }

    public static EditNameDialogFragment newInstance(String title, String hint, String oldName) {
        EditNameDialogFragment fragment = new EditNameDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_HINT, hint);
        args.putString(ARG_OLD_NAME, oldName);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOkClickListener(MyOkClickListener listener) {
        mOkClickListener = listener;
    }

    public void setCancelClickListener(DialogInterface.OnClickListener listener) {
        // The cancel listener is read when the dialog is created, so it must be set before the
        // fragment is shown. The OK listener is read on each click and can be set later.
        mCancelClickListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        EditText editText = new EditText(requireContext());
        editText.setSingleLine(true);
        editText.setHint(args.getString(ARG_HINT));
        editText.setText(args.getString(ARG_OLD_NAME));
        // Puts the cursor after the old name, for example at 4 for "Lamp", so typing adds to it.
        editText.setSelection(editText.getText().length());
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(args.getString(ARG_TITLE))
                .setView(editText)
                // The listener is set in onShow, so that the button does not close the dialog.
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, mCancelClickListener)
                .create();
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (mOkClickListener != null) {
                // Nothing closes the dialog here; with no OK listener the button does nothing.
                mOkClickListener.onClick(dialog, editText.getText().toString());
            }
        }));
        return dialog;
    }
}
