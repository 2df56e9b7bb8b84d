/*
 * Shows a settings menu of five buttons and forwards each tap to a matching MainActivity callback,
 * doing nothing when the host is another kind of activity or the fragment is detached.
 * onCreateView looks up the views and wires the listeners, and onViewCreated then enlarges the
 * text on tablets. onAttach and onDetach set and clear the Context used for the host check.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;
import com.LANROBEX.PlayStore.ModernForms.listener.OnSingleClickListener;
import com.LANROBEX.PlayStore.ModernForms.utils.AppUtils;

public class SubSettingsFragment extends Fragment{

    View mView;
    Button devicesButton;
    Button appInfoButton;
    Button accountButton;
    private Button mBt_bleOTA;
    private Button mBt_advanced;
    private ImageView iv_logo;
    private TextView title;

    private Context mContext;

    public SubSettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments, so the framework's recreation through the empty constructor has no state
     * to restore.
     */
    public static SubSettingsFragment newInstance() {
        SubSettingsFragment fragment = new SubSettingsFragment();
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_sub_settings, container, false);
        
        devicesButton = (Button)mView.findViewById(R.id.button2);
        appInfoButton = (Button)mView.findViewById(R.id.button3);
        accountButton = (Button)mView.findViewById(R.id.button10);
        mBt_bleOTA = (Button)mView.findViewById(R.id.bt_bleOTA);
        mBt_advanced = (Button)mView.findViewById(R.id.bt_advanced);
        iv_logo = (ImageView)mView.findViewById(R.id.imageView18);
        title = (TextView)mView.findViewById(R.id.textView13);
        // Each listener checks mContext at click time, not at wiring time; after onDetach mContext
        // is null, the instanceof test fails, and the tap is ignored rather than throwing.
        devicesButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mContext instanceof  MainActivity){
                    MainActivity activity = (MainActivity)mContext;
                    activity.didClickDevicesButton();
                }
            }
        });

        appInfoButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mContext instanceof  MainActivity){
                    MainActivity activity = (MainActivity)mContext;
                    activity.didClickAppInfoButton();
                }
            }
        });

        accountButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mContext instanceof  MainActivity){
                    MainActivity activity = (MainActivity)mContext;
                    activity.didClickAccountButton();
                }
            }
        });

        mBt_bleOTA.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mContext instanceof  MainActivity){
                    MainActivity activity = (MainActivity)mContext;
                    activity.didCLickBleOTA();
                }
            }
        });

        mBt_advanced.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mContext instanceof  MainActivity){
                    MainActivity activity = (MainActivity)mContext;
                    activity.didClickAdvanced();
                }
            }
        });

        // Looks up imageView18 a second time, which is the same view already held in iv_logo, and
        // hands it to AppUtils for tablet sizing.
        if (AppUtils.isTablet()){
            AppUtils.setIvLogoForTablet((ImageView)mView.findViewById(R.id.imageView18));
        }
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has returned, so the title and all five button fields are
        // already assigned when changeSizeforTab uses them.
        if (AppUtils.isTablet()){
            changeSizeforTab();
        }
    }
    /**
     * Sizes are in sp, the unit setTextSize(float) uses; the title gets 27 and each of the five
     * buttons gets 25.
     */
    private void changeSizeforTab() {
        title .setTextSize(27);
        devicesButton.setTextSize(25);
        appInfoButton.setTextSize(25);
        accountButton.setTextSize(25);
        mBt_bleOTA.setTextSize(25);
        mBt_advanced.setTextSize(25);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored so the click listeners can reach the host activity; cleared again in onDetach.
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }
}
