/*
 * Lets the user pick an automatic shut-off time of 30, 45 or 60 from a radio group and passes the
 * choice to a callback supplied by the caller. getInstance stores the current time in the fragment
 * arguments. When the dialog is built, initView reads that time back, checks the matching button
 * through initUI and wires the cancel and OK buttons. On OK, getTimeValue maps the checked button
 * back to a number and hands it, with the dialog, to AutoOffOkListener. Both setters must run
 * before the dialog is created, because only listeners already set then get click handlers.
 */
package com.LANROBEX.PlayStore.ModernForms.dialog;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.listener.OnSingleClickListener;
import com.zentetec.light.common.dialog.BaseDialogFragment;

public class UVCAutoOffDialog extends BaseDialogFragment {


    /**
     * Argument key under which getInstance stores the starting time and initView reads it back.
     */
    public static final String PARAMS_AUTOOFFTIME = "autoOffTime";

    private DialogInterface.OnClickListener mCancelListener;
    private AutoOffOkListener mOkListener;
    private int mAutoOffTime;
    private RadioGroup mRg_auto_off_time;
    private RadioButton mRb_auto_off_thirty;
    private RadioButton mRb_auto_off_forty_five;
    private RadioButton mRb_auto_off_sixty;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static UVCAutoOffDialog getInstance(int autoOffTime) {
        Bundle bundle = new Bundle();
        bundle.putInt(PARAMS_AUTOOFFTIME, autoOffTime);
        UVCAutoOffDialog fragment = new UVCAutoOffDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.commonDialogCustom);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // The dialog is shown before setContentView, so the custom layout replaces the content the
        // AlertDialog installs when it is created; the window is then sized to wrap that layout.
        dialog.show();

        dialog.setContentView(R.layout.dialog_uvc_auto_off);
        dialog.getWindow().setLayout(WRAP_CONTENT, WRAP_CONTENT);
        initView(dialog);
        return dialog;
    }


    private void initView(AlertDialog dialog) {
        Bundle arguments = getArguments();
        // A missing key yields 0, which initUI treats the same as 30.
        mAutoOffTime = arguments.getInt(PARAMS_AUTOOFFTIME, 0);
        TextView bt_auto_off_cancel = dialog.findViewById(R.id.bt_auto_off_cancel);
        TextView bt_auto_off_ok = dialog.findViewById(R.id.bt_auto_off_ok);

        mRg_auto_off_time = dialog.findViewById(R.id.rg_auto_off_time);
        mRb_auto_off_thirty = dialog.findViewById(R.id.rb_auto_off_thirty);
        mRb_auto_off_forty_five = dialog.findViewById(R.id.rb_auto_off_forty_five);
        mRb_auto_off_sixty = dialog.findViewById(R.id.rb_auto_off_sixty);

        initUI();

        // This null check runs once, when the view is built, so a cancel listener set after
        // creation is never wired.
        if (mCancelListener != null) {
            bt_auto_off_cancel.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    if (mCancelListener != null) {
                        mCancelListener.onClick(dialog, 0);
                    }
                }
            });
        }
        if (mOkListener != null) {
            bt_auto_off_ok.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    if (mOkListener != null) {
                        int timeValue = getTimeValue();
                        mOkListener.autoOffOk(timeValue, dialog);
                    }

                }
            });
        }
    }

    private void initUI() {
        // Values other than 0, 30, 45 and 60 check no button; for example, 20 leaves all three
        // unchecked and getTimeValue then returns 30.
        switch (mAutoOffTime) {
            case 0:
            case 30:
                mRb_auto_off_thirty.setChecked(true);
                break;
            case 45:
                mRb_auto_off_forty_five.setChecked(true);
                break;
            case 60:
                mRb_auto_off_sixty.setChecked(true);
                break;
        }
    }

    private int getTimeValue() {
        // 30 is kept when nothing is checked, because getCheckedRadioButtonId then returns -1 and
        // matches no case.
        int timeValue = 30;
        switch (mRg_auto_off_time.getCheckedRadioButtonId()) {
            case R.id.rb_auto_off_thirty:
                timeValue = 30;
                break;
            case R.id.rb_auto_off_forty_five:
                timeValue = 45;
                break;
            case R.id.rb_auto_off_sixty:
                timeValue = 60;
                break;
        }
        return timeValue;
    }

    public void setOkClickListener(AutoOffOkListener listener) {
        mOkListener = listener;
    }


    public void setCancelClickListener(DialogInterface.OnClickListener listener) {
        mCancelListener = listener;
    }

    public interface AutoOffOkListener {

        /**
         * Receives the chosen value and the dialog; this class never dismisses the dialog itself.
         */
        void autoOffOk(int timeValue, AlertDialog dialog);

    }
}
