/*
 * Shows a set of integration images and one button and sends each tap to the matching MainActivity
 * method. A single onClick handles all six views by comparing the clicked view against the stored
 * fields, and one of them only shows a toast. Taps are dropped when OnClickUtils.isFastClick
 * returns true, and nothing happens unless the fragment is attached to a MainActivity.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;
import com.zentetec.light.common.utils.OnClickUtils;

public class IntegrationFragment extends Fragment implements View.OnClickListener {
    /**
     * Set in onAttach and cleared in onDetach; onClick relies on the null to do nothing after
     * detach.
     */
    private Context mContext;

    View mView;

    ImageView nestImage;
    ImageView ecobeeImage;
    ImageView alexaImage;
    ImageView googleImage;
    ImageView samsungImage;
    private Button mControlFour;

    public IntegrationFragment() {

    }

    public static IntegrationFragment newInstance() {
        IntegrationFragment fragment = new IntegrationFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        mView = inflater.inflate(R.layout.fragment_integration, container, false);

        nestImage = mView.findViewById(R.id.integration_nest_image);
        ecobeeImage = mView.findViewById(R.id.integration_ecobee_imageview);
        alexaImage = mView.findViewById(R.id.integration_amazon_imageview);
        googleImage = mView.findViewById(R.id.integration_google_imageview);
        samsungImage = mView.findViewById(R.id.integration_samsung_imageview);
        mControlFour = mView.findViewById(R.id.integration_control_four);

        // The fragment itself is the listener, so every view here ends up in onClick.
        nestImage.setOnClickListener(this);
        ecobeeImage.setOnClickListener(this);
        alexaImage.setOnClickListener(this);
        googleImage.setOnClickListener(this);
        samsungImage.setOnClickListener(this);
        mControlFour.setOnClickListener(this);

        return mView;
    }

    @Override
    public void onClick(View v) {

        // When the utility reports a fast click, the tap is dropped before any view is checked.
        if (OnClickUtils.isFastClick()) {
            return;
        }

        if (mContext instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) mContext;

            // Views are matched by identity against the fields found in onCreateView; a view that
            // matches none is ignored.
            if (v == nestImage) {
                // This entry only shows a notice and calls no activity method.
                Toast.makeText(mContext, "Nest integration coming soon!", Toast.LENGTH_LONG).show();
            } else if (v == ecobeeImage) {

                mainActivity.didClickEcobee();

            } else if (v == alexaImage) {

                mainActivity.didClickAmazonAlexa();

            } else if (v == googleImage) {

                mainActivity.didClickGoogleHomeButton();

            } else if (v == samsungImage) {

                mainActivity.didClickSmartThingsButton();
            } else if (v == mControlFour) {
                mainActivity.didClickControlFour();
            }
        }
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
