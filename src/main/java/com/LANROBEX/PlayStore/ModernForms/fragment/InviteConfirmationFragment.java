/*
 * Confirmation page whose Done button calls didClickUsersButton on the host MainActivity. The host
 * is held only from onAttach to onDetach, so the button is inert while the fragment is detached or
 * hosted by another activity.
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

/**
 * Shown once an invite to share devices has been sent. Done returns to the users list.
 */
public class InviteConfirmationFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach, so the fragment keeps no activity after it is
     * detached.
     */
    private Context mContext;

    /**
     * The framework re-creates the fragment through this public no-argument constructor.
     */
    public InviteConfirmationFragment() {
    }

    public static InviteConfirmationFragment newInstance() {
        return new InviteConfirmationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invite_confirmation, container, false);
        Button doneButton = view.findViewById(R.id.invite_confirm_done_button);
        doneButton.setOnClickListener(v -> {
            // instanceof is false for null as well as for another host, and in both cases Done
            // does nothing.
            if (mContext instanceof MainActivity) {
                ((MainActivity) mContext).didClickUsersButton();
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
