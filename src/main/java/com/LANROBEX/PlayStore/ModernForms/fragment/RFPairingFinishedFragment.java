/*
 * Shows the result of an RF pairing attempt. The success flag, a device IP string and a utility
 * flag are packed into arguments by newInstance and read back in onCreate. The success flag
 * chooses which of two view sets is visible. Try again sends the user back into pairing through
 * UtilitesActivity or MainActivity, depending on the utility flag, and next returns with
 * onBackPressed. mContext, set in onAttach and cleared in onDetach, is type-checked before every
 * call into the host.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.app.Activity;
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
import com.LANROBEX.PlayStore.ModernForms.activity.UtilitesActivity;
import com.LANROBEX.PlayStore.ModernForms.listener.OnSingleClickListener;

//This is where we launch from to decide a failure/success/next screen
public class RFPairingFinishedFragment extends Fragment {
    private static final String PARAMS_WORKED = "worked";
    public static final String IP_PARAMS = "ip_params";

    public static final String ISUTILITY_PARAMS = "isutility_params";


    /**
     * Filled from PARAMS_WORKED in onCreate, with false when the key is absent.
     */
    Boolean successful;
    private boolean mIsUtility = false;
    /**
     * Passed unchanged to MainActivity.didClickRFPairingMode when the user retries from the main
     * flow.
     */
    private String mIpString;

    View mView;
    TextView successText;
    ImageView successImage;
    TextView failedText;
    ImageView failedImage;
    TextView explainationText;
    Button tryAgainButton;
    Button nextButton;

    private Context mContext;

    public RFPairingFinishedFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param worked if the pairing worked or not
     * @return A new instance of fragment RFPairingFinishedFragment.
     */
    public static RFPairingFinishedFragment newInstance(boolean worked, String params, boolean isUtility) {
        // Values travel in the argument Bundle rather than fields so they are still present when
        // the system recreates the fragment; onCreate reads them back.
        RFPairingFinishedFragment fragment = new RFPairingFinishedFragment();
        Bundle args = new Bundle();
        args.putBoolean(PARAMS_WORKED, worked);
        args.putString(IP_PARAMS, params);
        args.putBoolean(ISUTILITY_PARAMS, isUtility);


        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            successful = getArguments().getBoolean(PARAMS_WORKED, false);
            mIpString = getArguments().getString(IP_PARAMS);
            mIsUtility = getArguments().getBoolean(ISUTILITY_PARAMS, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_rfpairing_finished, container, false);

        successText = mView.findViewById(R.id.rffinish_success_textview);
        successImage = mView.findViewById(R.id.rffinish_success_imageview);
        failedText = mView.findViewById(R.id.rffinish_failed_textview);
        failedImage = mView.findViewById(R.id.rffinish_failed_imageview);
        explainationText = mView.findViewById(R.id.rffinish_explaination_textview);
        tryAgainButton = mView.findViewById(R.id.rffinished_tryagain_button);
        nextButton = mView.findViewById(R.id.rffinished_next_button);

        // The two view sets are mutually exclusive. Success shows its text, image and next button,
        // while failure shows its text, image, explanation and try-again button.
        if (successful) {
            successText.setVisibility(View.VISIBLE);
            successImage.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            failedText.setVisibility(View.GONE);
            failedImage.setVisibility(View.GONE);
            explainationText.setVisibility(View.GONE);
            tryAgainButton.setVisibility(View.GONE);
        } else {
            successText.setVisibility(View.GONE);
            successImage.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);

            failedText.setVisibility(View.VISIBLE);
            failedImage.setVisibility(View.VISIBLE);
            explainationText.setVisibility(View.VISIBLE);
            tryAgainButton.setVisibility(View.VISIBLE);
        }
        tryAgainButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // The utility flag picks which host handles a retry. If the host is not the
                // expected activity type, the tap does nothing.
                if (mIsUtility) {
                    if (mContext instanceof UtilitesActivity) {
                        UtilitesActivity mActivity = (UtilitesActivity) mContext;
                        mActivity.openAddRemote();
                    }

                } else {
                    if (mContext instanceof MainActivity) {
                        MainActivity mActivity = (MainActivity) mContext;
                        mActivity.didClickRFPairingMode(mIpString);
                    }
                }
            }
        });
        // Any Activity host works here, since only onBackPressed is needed to leave the result
        // screen.
        nextButton.setOnClickListener(view -> {
            if (mContext instanceof Activity) {
                Activity mActivity = (Activity) mContext;
                mActivity.onBackPressed();
            }

        });

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only in the utility flow is UtilitesActivity.disDissAndLogo called each time the screen
        // resumes. Other hosts are left unchanged.
        if (mIsUtility) {
            if (mContext instanceof UtilitesActivity) {
                UtilitesActivity mActivity = (UtilitesActivity) mContext;
                mActivity.disDissAndLogo();
            }
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cleared again in onDetach, so the click handlers above do nothing once the fragment has
        // left its activity.
        this.mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mContext = null;
    }
}
