/*
 * Reads a device name, trims it and passes it to AddDeviceActivity.didFillOutDeviceName; a blank
 * name shows a dialog instead. Both outcomes are logged through MyToCloudLogManager with the
 * current time. The host reference is set in onAttach and cleared in onDetach, and taps are
 * ignored while it is null.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.AddDeviceActivity;
import com.LANROBEX.PlayStore.ModernForms.utils.MyToCloudLogManager;
import com.zentetec.light.common.utils.OnClickUtils;

/**
 * The add-device step for entering the device name.
 */
public class AddDeviceStepFour extends Fragment implements View.OnClickListener {

    private AddDeviceActivity mAddDeviceActivity;

    public static AddDeviceStepFour newInstance() {
        AddDeviceStepFour fragment = new AddDeviceStepFour();
        return fragment;
    }
    public AddDeviceStepFour() {
        // Required empty public constructor
    }
    View mView;
    Button nextButton;
    EditText deviceNameField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_add_device_step_four, container, false);
        nextButton = mView.findViewById(R.id.step_four_next_button);
        deviceNameField = mView.findViewById(R.id.step_four_name_textview);
        nextButton.setOnClickListener(this);
        return mView;
    }

    @Override
    public void onClick(View v) {

        // The fast-click guard runs before the host check, so a dropped tap never reaches the name
        // test.
        if (OnClickUtils.isFastClick()) {
            return;
        }

        if(mAddDeviceActivity != null && getActivity() != null) {
            // Whitespace is trimmed before the test, so "  Lamp " is passed on as "Lamp" and "   "
            // counts as blank.
            if(deviceNameField.getText().toString().trim().length() > 0) {
                MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress AddDeviceStepFour", "Enter A Device Name:" + deviceNameField.getText().toString().trim() );
                mAddDeviceActivity.didFillOutDeviceName(deviceNameField.getText().toString().trim());
            } else {
                MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress AddDeviceStepFour", "Enter A blank DeviceName" );
                AlertDialog.Builder dialog = new AlertDialog.Builder(mAddDeviceActivity);
                dialog.setCancelable(true);
                dialog.setTitle(R.string.alter_dialog_title);
                dialog.setMessage("The device name can not be left blank. Please enter a name and try again.");
                dialog.setPositiveButton("OK",null);
                dialog.show();
            }

        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host is an AddDeviceActivity.
        mAddDeviceActivity = (AddDeviceActivity)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mAddDeviceActivity = null;
    }
}
