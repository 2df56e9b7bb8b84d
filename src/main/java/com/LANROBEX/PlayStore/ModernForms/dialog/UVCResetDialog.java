/*
 * Presents a dialog with two underlined text buttons that forward taps to a reset listener and a
 * cancel listener. onCreateDialog builds and shows the dialog, and initView then finds the buttons
 * and attaches handlers. Each listener is called with the dialog and 0. Both setters must run
 * before the dialog is created, because only listeners present at that moment are wired.
 */
package com.LANROBEX.PlayStore.ModernForms.dialog;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.listener.OnSingleClickListener;
import com.zentetec.light.common.dialog.BaseDialogFragment;

public class UVCResetDialog extends BaseDialogFragment {


    private DialogInterface.OnClickListener mCancelListener;
    private DialogInterface.OnClickListener mResetListener;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static UVCResetDialog getInstance() {
        // No arguments are set; all state comes from the two listener setters.
        return new UVCResetDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.commonDialogCustom);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // Shown before setContentView so the custom layout replaces the content the AlertDialog
        // installs on creation.
        dialog.show();
        dialog.setContentView(R.layout.dialog_uvc_reset);
        dialog.getWindow().setLayout(WRAP_CONTENT, WRAP_CONTENT);
        initView(dialog);
        return dialog;
    }


    private void initView(AlertDialog dialog) {
        TextView bt_dismiss = dialog.findViewById(R.id.bt_dismiss);
        TextView bt_remind_me = dialog.findViewById(R.id.bt_remind_me);
        // Underline is added to the paint's existing flags.
        bt_dismiss.getPaint().setFlags(bt_dismiss.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        bt_remind_me.getPaint().setFlags(bt_remind_me.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // This first check decides whether the button gets a handler at all; the inner check
        // repeats it at tap time.
        if (mCancelListener != null) {
            bt_dismiss.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    if (mCancelListener != null) {
                        mCancelListener.onClick(dialog, 0);
                    }
                }
            });
        }
        if (mResetListener != null) {
            // The view with id bt_remind_me acts as the reset button in this dialog.
            bt_remind_me.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    if (mResetListener != null) {
                        mResetListener.onClick(dialog, 0);
                    }

                }
            });
        }
    }

    public void setResetClickListener(DialogInterface.OnClickListener listener) {
        mResetListener = listener;
    }


    public void setCancelClickListener(DialogInterface.OnClickListener listener) {
        mCancelListener = listener;
    }
}
