/*
 * Single-button page that asks the host MainActivity to send the SSID notify to the selected fan.
 * The host context is held only between onAttach and onDetach. A click does nothing when the host
 * is not a MainActivity or when the fragment is detached.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;
import com.zentetec.light.common.utils.OnClickUtils;

/**
 * Control4 page of the integrations: explains how the fan joins a Control4 system and sends the
 * SSID notify to the selected fan through MainActivity.
 */
public class ControlFourFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach, so a detached fragment keeps no reference to the
     * activity.
     */
    private Context mContext;

    /**
     * The framework re-creates the fragment through this public no-argument constructor; the
     * fragment keeps no arguments to restore.
     */
    public ControlFourFragment() {
    }

    public static ControlFourFragment newInstance() {
        return new ControlFourFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_control_four, container, false);
        Button notifyButton = view.findViewById(R.id.control_four_notify_button);
        notifyButton.setOnClickListener(v -> {
            if (OnClickUtils.isFastClick()) {
                return;
            }
            // instanceof is also false for null, so a click that lands after onDetach sends
            // nothing.
            if (mContext instanceof MainActivity) {
                ((MainActivity) mContext).didClickSSIDNotify();
            }
        });
        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mContext = null;
    }
}
