/*
 * Shows a two-button prompt with a do-not-ask-again checkbox. On either answer, it stores the
 * checkbox state in preferences before calling the matching listener supplied by the caller.
 * onCreateDialog builds and shows the dialog, and initView wires the two underlined buttons.
 * Because the preference is written first, a listener can read key_uvc_tip_not_ask and see the
 * choice just made. Listeners must be set before creation to be attached.
 */
package com.LANROBEX.PlayStore.ModernForms.dialog;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.listener.OnSingleClickListener;
import com.LANROBEX.PlayStore.ModernForms.utils.PrefUtils;
import com.zentetec.light.common.dialog.BaseDialogFragment;

public class UVCTipDialog extends BaseDialogFragment {


    private DialogInterface.OnClickListener mNoListener;
    private DialogInterface.OnClickListener mYesListener;

    /**
     * Assigned in initView and read by saveNoAskPre on every answer.
     */
    private CheckBox mCb_not_ask;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static UVCTipDialog getInstance() {
        return new UVCTipDialog();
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

        dialog.setContentView(R.layout.dialog_turn_on_uvc);
        dialog.getWindow().setLayout(WRAP_CONTENT, WRAP_CONTENT);
        initView(dialog);
        return dialog;
    }


    private void initView(AlertDialog dialog) {
        TextView bt_no = dialog.findViewById(R.id.bt_No);
        TextView bt_yes = dialog.findViewById(R.id.bt_Yes);
        mCb_not_ask = (CheckBox) dialog.findViewById(R.id.checkbox_not_ask);

        bt_no.getPaint().setFlags(bt_no.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        bt_yes.getPaint().setFlags(bt_yes.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        if (mNoListener != null) {
            bt_no.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    // The preference is saved before the listener check, so the checkbox state is
                    // stored even if the listener has since become null.
                    saveNoAskPre();
                    if (mNoListener != null) {
                        mNoListener.onClick(dialog, 0);
                    }
                }
            });
        }
        if (mYesListener != null) {
            bt_yes.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    saveNoAskPre();
                    if (mYesListener != null) {
                        mYesListener.onClick(dialog, 0);
                    }

                }
            });
        }
    }

    private void saveNoAskPre() {
        // This writes on every answer, so an unchecked box sets the key back to false even after
        // an earlier answer stored true.
        if (mCb_not_ask.isChecked()) {
            PrefUtils.writeBoolean("key_uvc_tip_not_ask", true);
        } else {
            PrefUtils.writeBoolean("key_uvc_tip_not_ask", false);

        }
    }

    public void setYesClickListener(DialogInterface.OnClickListener listener) {
        mYesListener = listener;

    }


    public void setNoClickListener(DialogInterface.OnClickListener listener) {
        mNoListener = listener;
    }


}
