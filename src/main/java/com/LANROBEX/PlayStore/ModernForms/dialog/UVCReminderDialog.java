/*
 * Shows a reminder message that can name a device, with underlined dismiss, remind-me and
 * where-to-buy text buttons. getInstance stores the device name in the arguments, then
 * onCreateDialog builds and shows the dialog and calls initView to fill the title and attach
 * handlers. The dismiss handler is attached only if setDismissClickListener was called before
 * creation. The where-to-buy handler is always attached and looks up its listener at tap time.
 */
package com.LANROBEX.PlayStore.ModernForms.dialog;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.listener.OnSingleClickListener;
import com.zentetec.light.common.dialog.BaseDialogFragment;

public class UVCReminderDialog extends BaseDialogFragment {


    /**
     * Argument key for the device name that initView substitutes into the title.
     */
    public static final String DEVICE_NAME = "deviceName";

    private DialogInterface.OnClickListener mDismissListener;
    private DialogInterface.OnClickListener mBuyListener;
    private String mDeviceName;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static UVCReminderDialog getInstance(String deviceName) {
        Bundle bundle = new Bundle();
        bundle.putString(DEVICE_NAME, deviceName);
        UVCReminderDialog fragment = new UVCReminderDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.commonDialogCustom);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // Shown first so that the custom layout set next replaces the content the AlertDialog
        // installs when it is created.
        dialog.show();

        dialog.setContentView(R.layout.dialog_uvc_reminder);
        dialog.getWindow().setLayout(WRAP_CONTENT, WRAP_CONTENT);
        initView(dialog);
        return dialog;
    }


    private void initView(AlertDialog dialog) {
        // Without arguments, mDeviceName stays null and the title text is used unchanged.
        if (getArguments() != null) {
            mDeviceName = getArguments().getString(DEVICE_NAME);
        }

        TextView bt_dismiss = dialog.findViewById(R.id.bt_dismiss);
        TextView bt_remind_me = dialog.findViewById(R.id.bt_remind_me);
        TextView tv_where_to_buy = dialog.findViewById(R.id.tv_where_to_buy);
        TextView tv_title_uvc_remider = dialog.findViewById(R.id.tv_title_uvc_remider);

        // The underline flag is added to the existing flag set of these paints.
        bt_dismiss.getPaint().setFlags(bt_dismiss.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        bt_remind_me.getPaint().setFlags(bt_remind_me.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tv_where_to_buy.getPaint().setFlags(tv_where_to_buy.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // For a name such as "Hall", every occurrence of the text fanName in the reminder string
        // becomes "Hall"; a null or empty name leaves the string as it is.
        String remindText = TextUtils.isEmpty(mDeviceName) ? getString(R.string.uv_c_replacement_reminder) : getString(R.string.uv_c_replacement_reminder).replace("fanName", mDeviceName);
        tv_title_uvc_remider.setText(remindText);
        // This check runs once, so a dismiss listener set after the dialog is built is never
        // wired.
        if (mDismissListener != null) {
            bt_dismiss.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    if (mDismissListener != null) {
                        mDismissListener.onClick(dialog, 0);
                    }
                }
            });
        }



        // Unlike the dismiss button, this handler is attached unconditionally, so
        // setBuyClickListener may be called after the dialog exists; with no listener, a tap does
        // nothing.
        tv_where_to_buy.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (mBuyListener != null) {
                    mBuyListener.onClick(dialog, 0);
                }
            }
        });


    }


    public void setBuyClickListener(DialogInterface.OnClickListener listener) {
        mBuyListener = listener;
    }

    public void setDismissClickListener(DialogInterface.OnClickListener listener) {
        mDismissListener = listener;
    }
}
