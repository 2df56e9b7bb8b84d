/*
 * Shows one image for the add-remote step and picks between two drawables by a flag given at
 * creation. newInstance stores the flag in the arguments, onCreate reads it into misUVC, and
 * onViewCreated loads the drawable through the host activity that onAttach captured.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.content.Context;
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
import com.LANROBEX.PlayStore.ModernForms.activity.EditRemoteActivity;
import com.LANROBEX.PlayStore.ModernForms.utils.MyLogUtil;

public class AddRemoteFragment extends Fragment {
    private EditRemoteActivity mActivity;
    private static final String ARG_PARAM_ISUVC = "arg_param_isuvc";
    private boolean misUVC;

    public AddRemoteFragment() {
    }

    /**
     * The flag goes into the argument bundle so it survives fragment recreation.
     */
    public static AddRemoteFragment newInstance(boolean isuvc) {
        AddRemoteFragment fragment = new AddRemoteFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PARAM_ISUVC, isuvc);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            misUVC = getArguments().getBoolean(ARG_PARAM_ISUVC);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_remote, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Resources are loaded through mActivity, which onAttach sets only when the host is an
        // EditRemoteActivity, so this step needs that host.
        ImageView iv = (ImageView) view.findViewById(R.id.iv_add_remote_rfpairing);
        Drawable drawable = misUVC ?
                mActivity.getResources().getDrawable(R.drawable.add_uvc_remote) :
                mActivity.getResources().getDrawable(R.drawable.addremote);
        iv.setImageDrawable(drawable);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves mActivity null.
        if (context instanceof EditRemoteActivity){
            mActivity = (EditRemoteActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no activity reference after it detaches.
        this.mActivity =null;
        MyLogUtil.d("onDetach");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyLogUtil.d("onDestroy");
    }
}
