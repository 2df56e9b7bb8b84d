/*
 * Shows an away-mode switch and an exit control, both of which forward to the host MainActivity.
 * The starting state comes from the "awayMode" argument. Each accepted tap on the toggle calls the
 * activity, then flips the local flag and redraws the icon, without waiting for any result.
 * mContext is set in onAttach and cleared in onDetach, so taps made after detach do nothing.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;
import com.zentetec.light.common.utils.OnClickUtils;

public class AwayModeFragment extends Fragment {

    View mView;

    Context mContext;

    ImageView awayToggle, exitImage;
    boolean awayMode;

    public static AwayModeFragment newInstance(Boolean awayMode) {
        AwayModeFragment fragment = new AwayModeFragment();
        Bundle args = new Bundle();
        args.putBoolean("awayMode", awayMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing argument reads as false, so the switch starts off.
            awayMode = getArguments().getBoolean("awayMode");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_away_mode, container, false);
        awayToggle = mView.findViewById(R.id.away_toggle_imageview);
        exitImage = mView.findViewById(R.id.away_exit_imageview);

        updateToggle();

        awayToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Repeated fast taps are dropped so the activity is not toggled twice; the exit
                // control has no such guard.
                if (OnClickUtils.isFastClick()) {
                    return;
                }
                // The local flag and icon change only when the host is a MainActivity, which keeps
                // the icon in step with the activity call.
                if (mContext instanceof MainActivity) {
                    ((MainActivity) mContext).didSwitchAwayModeToggle();
                    // toggle the drawable
                    awayMode = !awayMode;
                    updateToggle();
                }

            }
        });

        exitImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mContext instanceof MainActivity) {
                    ((MainActivity) mContext).didClickExitAwayMode();
                }
            }
        });

        return mView;
    }

    /**
     * Shows warm_switch when away mode is on and switch_grey when it is off; the update is skipped
     * while the fragment has no context.
     */
    private void updateToggle() {
        if (awayMode) {
            if (getContext() != null) {
                awayToggle.setImageDrawable(getContext().getDrawable(R.drawable.warm_switch));
            }
        } else {
            if (getContext() != null) {
                awayToggle.setImageDrawable(getContext().getDrawable(R.drawable.switch_grey));
            }
        }
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }
}
