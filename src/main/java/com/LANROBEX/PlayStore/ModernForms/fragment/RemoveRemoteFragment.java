/*
 * Shows a fixed guide image for removing an RF remote, choosing between two drawables by a boolean
 * flag. newInstance stores an IP string and that flag in the arguments Bundle. onCreate reads both
 * back, and onViewCreated sets the image.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.utils.MyLogUtil;

/**
 * RF Remove Guide
 */

public class RemoveRemoteFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance and onCreate; both sides must use the same strings.
     */
    private static final String ARG_PARAM_IP = "arg_param_ip";
    private static final String ARG_PARAM_ISUVC = "arg_param_isuvc";
    private String mipString;
    private boolean misUVC;

    public static RemoveRemoteFragment newInstance(String ip,boolean isUVC) {
        RemoveRemoteFragment fragment = new RemoveRemoteFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM_IP, ip);
        args.putBoolean(ARG_PARAM_ISUVC, isUVC);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments mipString stays null and misUVC false, so the default image is
            // shown.
            mipString = getArguments().getString(ARG_PARAM_IP);
            misUVC = getArguments().getBoolean(ARG_PARAM_ISUVC);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_remove_remote, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView imageView = (ImageView) view.findViewById(R.id.iv_remove_remote_rfpairing);
        int reomveRFSource = R.drawable.removerf;
        // A true misUVC picks remove_uvc_rf; otherwise removerf stays in place.
        if(misUVC){
            reomveRFSource = R.drawable.remove_uvc_rf;
        }
        // Resources come from the host activity, which is attached by the time onViewCreated runs.
        Drawable drawable = getActivity().getResources().getDrawable(reomveRFSource);
        imageView.setImageDrawable(drawable);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only logs when the host shows or hides this fragment; the image is not loaded again.
        MyLogUtil.d("hidden ="+hidden);
    }
}
