/*
 * Sleep-timer screen that lets the user set separate countdowns for a light and a fan and passes
 * them to MainActivity. Tapping either icon toggles that device's use flag, swaps its icon and
 * ON/OFF text, and enables or dims its hour and minute pickers. Start converts each enabled pair
 * to seconds, sends 0 for a disabled device, and calls setSleepTimersWithTime; Cancel calls
 * didClickCancelSleepTimerSwitch. Scroll listeners record in isModifyingFan which pair was touched
 * last, and the sync label copies that pair onto the other.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;
import com.LANROBEX.PlayStore.ModernForms.listener.OnSingleClickListener;

public class SleepTimerFragment extends Fragment {

    ImageView lightImage, fanImage;
    TextView lightStatus, fanStatus, mTvSync;
    Button cancelButton, startButton;
    /**
     * Hour pickers span 0 to 23 and minute pickers 0 to 59, set in onCreateView, so the longest
     * timer is 23*3600 + 59*60 = 86340 seconds.
     */
    NumberPicker fanHourPicker, fanMinPicker, lightHourPicker, lightMinPicker;
    /**
     * Whether each device takes part in the timer; flipped by the icon taps and read by the start
     * handler.
     */
    Boolean useFan = true, useLight = true;
    View mView;
    private Context mContext;

    public static SleepTimerFragment newInstance() {
        SleepTimerFragment fragment = new SleepTimerFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_sleep_timer, container, false);
        // These flags are fields and outlive the view, so they are reset to true each time the
        // view is built.
        useFan = true;
        useLight = true;
        lightImage = mView.findViewById(R.id.sleep_light_imageview);
        fanImage = mView.findViewById(R.id.sleep_fan_imageview);

        lightStatus = mView.findViewById(R.id.sleep_lightstatus_textview);
        fanStatus = mView.findViewById(R.id.sleep_fanstatus_textview);

        cancelButton = mView.findViewById(R.id.sleep_cancel_button);
        startButton = mView.findViewById(R.id.sleep_start_button);

        fanHourPicker = mView.findViewById(R.id.sleep_fan_hourpicker);
        fanMinPicker = mView.findViewById(R.id.sleep_fan_minpicker);
        lightHourPicker = mView.findViewById(R.id.sleep_light_hourpicker);
        lightMinPicker = mView.findViewById(R.id.sleep_light_minpicker);
        mTvSync = mView.findViewById(R.id.textView85);

        // FOCUS_BLOCK_DESCENDANTS stops the picker's inner text field from taking focus, so values
        // change by scrolling instead of typing.
        fanHourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        fanMinPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        fanHourPicker.setMinValue(0);
        fanHourPicker.setMaxValue(23);
        fanMinPicker.setMinValue(0);
        fanMinPicker.setMaxValue(59);
        lightHourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        lightMinPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        lightHourPicker.setMinValue(0);
        lightHourPicker.setMaxValue(23);
        lightMinPicker.setMinValue(0);
        lightMinPicker.setMaxValue(59);


        lightImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (useLight) {        // Currently the light option is enabled, so disable it
                    useLight = false;

                    // Icon, status text, enabled state and alpha change together; the disabled
                    // pickers are dimmed to half opacity but keep their values.
                    lightImage.setImageDrawable(getResources().getDrawable(R.drawable.light_icon_off, null));
                    lightStatus.setText("OFF");

                    lightHourPicker.setEnabled(false);
                    lightHourPicker.setAlpha((float) 0.5);
                    lightMinPicker.setEnabled(false);
                    lightMinPicker.setAlpha((float) 0.5);

                } else {        // Currently the light option is disabled, so enable it
                    useLight = true;

                    lightImage.setImageDrawable(getResources().getDrawable(R.drawable.light_icon, null));
                    lightStatus.setText("ON");

                    lightHourPicker.setEnabled(true);
                    lightHourPicker.setAlpha(1);
                    lightMinPicker.setEnabled(true);
                    lightMinPicker.setAlpha(1);
                }
            }
        });

        fanImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same toggle as for the light, using fan_icon_off and fan_icon_active.
                if (useFan) {
                    useFan = false;

                    fanImage.setImageDrawable(getResources().getDrawable(R.drawable.fan_icon_off, null));
                    fanStatus.setText("OFF");

                    fanHourPicker.setEnabled(false);
                    fanHourPicker.setAlpha((float) 0.5);
                    fanMinPicker.setEnabled(false);
                    fanMinPicker.setAlpha((float) 0.5);

                } else {
                    useFan = true;

                    fanImage.setImageDrawable(getResources().getDrawable(R.drawable.fan_icon_active, null));
                    fanStatus.setText("ON");

                    fanHourPicker.setEnabled(true);
                    fanHourPicker.setAlpha(1);
                    fanMinPicker.setEnabled(true);
                    fanMinPicker.setAlpha(1);
                }
            }
        });

        cancelButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // mContext is null after onDetach, so a late tap does nothing.
                if (mContext instanceof MainActivity) {
                    ((MainActivity) mContext).didClickCancelSleepTimerSwitch();
                }
            }
        });


        startButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                int fanTime, lightTime;

                if (useLight) {
                    // Hours and minutes become seconds: 1 hour 30 minutes gives 3600 + 1800 =
                    // 5400.
                    lightTime = (lightHourPicker.getValue() * 3600) + (lightMinPicker.getValue() * 60);

                } else {    // Light is disabled
                    // A disabled device sends 0 whatever its pickers show, because the dimmed
                    // pickers keep their values.
                    lightTime = 0;
                }

                if (useFan) {       // Fan is enabled
                    fanTime = (fanHourPicker.getValue() * 3600) + (fanMinPicker.getValue() * 60);

                } else {        // Fan is disabled
                    fanTime = 0;
                }
                // Both times go in one call, light first and fan second; nothing is sent unless
                // the host is a MainActivity.
                if (mContext instanceof MainActivity) {
                    ((MainActivity) mContext).setSleepTimersWithTime(lightTime, fanTime);
                }

            }
        });

        // Starts false, so until a fan picker is scrolled the sync label copies the light values
        // onto the fan.
        isModifyingFan = false;
        // Any scroll-state change on a fan picker sets the flag, and the two light listeners below
        // clear it, so the flag follows whichever pair was scrolled last.
        fanHourPicker.setOnScrollListener((view, scrollState) -> isModifyingFan = true);
        fanMinPicker.setOnScrollListener((view, scrollState) -> isModifyingFan = true);
        lightHourPicker.setOnScrollListener((view, scrollState) -> isModifyingFan = false);
        lightMinPicker.setOnScrollListener((view, scrollState) -> isModifyingFan = false);

        mTvSync.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Copies the last-scrolled pair onto the other. For example, after the fan is
                // scrolled to 2 h 15 min, the light pickers become 2 and 15. The copy ignores
                // useFan and useLight, so a disabled pair can still be overwritten.
                if (isModifyingFan){
                    lightHourPicker.setValue(fanHourPicker.getValue());
                    lightMinPicker.setValue(fanMinPicker.getValue());
                }else {
                    fanHourPicker.setValue(lightHourPicker.getValue());
                    fanMinPicker.setValue(lightMinPicker.getValue());
                }
            }
        });

        return mView;
    }
    /**
     * Declared after onCreateView, but as a field it is shared by the scroll listeners and the
     * sync handler created there.
     */
    private boolean isModifyingFan;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so that the click handlers can reach MainActivity; cleared in onDetach.
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }
}
