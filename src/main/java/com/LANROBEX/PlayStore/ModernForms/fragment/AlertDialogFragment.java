/*
 * Shows a simple alert with a title, a message and one OK button, configured through the arguments
 * bundle that newInstance builds, which Android restores when it re-creates the fragment. When the
 * exit flag is set, touching outside the dialog does not cancel it, and OK dismisses it and then
 * ends the whole process with System.exit(0). The remaining lifecycle overrides only call super.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.zentetec.light.common.dialog.BaseDialogFragment;

public class AlertDialogFragment extends BaseDialogFragment {

    public static final String ARG_PARAM_TITLE = "param_title";
    public static final String ARG_PARAM_TEXT = "param_text";
    public static final String ARG_PARAM_IS_EXIT = "param_is_exit";
    private static final String TAG = "AlertDialogFragment";
    private String mTitle;
    private String mMsg;
    private boolean isExit;


    public AlertDialogFragment() {
        // Required empty public constructor
    }

    @NonNull
    public static AlertDialogFragment newInstance(String title, String msg, boolean isExit) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM_TITLE, title);
        args.putString(ARG_PARAM_TEXT, msg);
        args.putBoolean(ARG_PARAM_IS_EXIT, isExit);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTitle = getArguments().getString(ARG_PARAM_TITLE);
            mMsg = getArguments().getString(ARG_PARAM_TEXT);
            // A missing flag reads as false, so the dialog then behaves as a plain, dismissable
            // alert.
            isExit = getArguments().getBoolean(ARG_PARAM_IS_EXIT, false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        AlertDialog alertDialog = builder.create();
        // Exit dialogs ignore outside touches, so the user has to tap OK.
        alertDialog.setCanceledOnTouchOutside(!isExit);
        alertDialog.setTitle(mTitle);
        alertDialog.setMessage(mMsg);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (dialog1, i) -> {
            dialog1.dismiss();
            // System.exit(0) terminates the entire app process, not just this dialog or its
            // activity.
            if (isExit) {
                System.exit(0);
            }

        });
        return alertDialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
