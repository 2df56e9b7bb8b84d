/*
 * Tab page whose button opens UtilitesActivity again. The launch goes through the host activity
 * with LoginActivity.REQUEST_CODE_UTILITES, so the host's onActivityResult gets the result, not
 * this fragment.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.LoginActivity;
import com.LANROBEX.PlayStore.ModernForms.activity.UtilitesActivity;

/**
 * The UTILITIES tab of the sign-in screen. Selecting the tab opens the utilities; this page stays
 * behind them and opens them again with its button.
 */
@SuppressWarnings("deprecation")
public class UtilitiesFragment extends Fragment {

    public UtilitiesFragment() {
    }

    public static UtilitiesFragment newInstance() {
        return new UtilitiesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_utilities, container, false);
        Button openButton = view.findViewById(R.id.utilities_fragment_open_button);
        openButton.setOnClickListener(v -> {
            // getActivity is null while the fragment is detached, and a click then does nothing.
            if (getActivity() != null) {
                // Starting from the activity keeps the request code unchanged for the host; the
                // fragment's own startActivityForResult would route the result to the fragment
                // instead.
                getActivity().startActivityForResult(new Intent(getActivity(), UtilitesActivity.class),
                        LoginActivity.REQUEST_CODE_UTILITES);
            }
        });
        return view;
    }
}
