/*
 * Shows setup steps, example voice phrases and logos for one of three smart-home assistant
 * services, chosen by an integer type, and sends the download button to that service's store
 * listing. newInstance stores the type in the fragment arguments, onCreate copies it into
 * useSmartHome, and onCreateView branches on it to fill the inflated layout; onClick branches on
 * the same field. onAttach must have stored the host Context before onCreateView runs, because
 * every branch loads drawables through mContext. On tablets the button height, text sizes and mini
 * logo size are raised.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.utils.AppUtils;
import com.zentetec.light.common.utils.OnClickUtils;

public class SmartHomeFragment extends Fragment implements View.OnClickListener {
    /**
     * Argument key written by newInstance and read by onCreate; if they ever differ, the type
     * silently falls back to 0.
     */
    private static final String PARAMS_SMART_HOME_TYPE = "smart_home_type";

    /**
     * Type codes compared in onCreateView; onClick compares against the literal numbers 1 to 3
     * instead, so changing a value here also means changing those literals.
     */
    public static final int useGoogle = 1;
    public static final int useAlexa = 2;
    public static final int useSmartThings = 3;

    /**
     * Selected type. It stays 0 when the fragment has no arguments or the key is missing; 0, or
     * any value outside 1 to 3, matches no branch, so the layout keeps its inflated defaults and
     * the download button does nothing.
     */
    int useSmartHome;

    TextView instructionsText;
    TextView beginCommunicationText;
    TextView thingToTryText;
    TextView exampleText;
    TextView connectTv;
    TextView exampleBeginCommunicationText;

    ImageView mainLogo;
    ImageView miniLogo;
    Button downloadButton;

    View mView;
    private Context mContext;

    public SmartHomeFragment() {

    }

    /**
     * Puts the type in the arguments so it is still there when the framework recreates the
     * fragment through the empty constructor; for example newInstance(2) stores 2 and onCreate
     * later sets useSmartHome to 2.
     */
    public static SmartHomeFragment newInstance(int params1) {
        SmartHomeFragment fragment = new SmartHomeFragment();
        Bundle args = new Bundle();
        args.putInt(PARAMS_SMART_HOME_TYPE, params1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            useSmartHome = getArguments().getInt(PARAMS_SMART_HOME_TYPE, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_smart_home, container, false);
        instructionsText = (TextView)mView.findViewById(R.id.smart_steps_field);
        exampleText = (TextView)mView.findViewById(R.id.smart_examples_field);
        connectTv = (TextView)mView.findViewById(R.id.textView57);
        mainLogo = (ImageView)mView.findViewById(R.id.smart_logo_image);
        miniLogo = (ImageView)mView.findViewById(R.id.smart_mini_logo_image);
        downloadButton = (Button)mView.findViewById(R.id.smart_download_button);
        thingToTryText = (TextView)mView.findViewById(R.id.textView59);

        beginCommunicationText = (TextView)mView.findViewById(R.id.beginCommunication);
        exampleBeginCommunicationText = (TextView)mView.findViewById(R.id.smart_examples_beginCommunication);

        // Must come after every findViewById above, since changeSizeForTab uses the button and
        // text fields; the tablet sizes for connectTv and the mini logo are applied later, inside
        // each branch.
        if (AppUtils.isTablet()){
            changeSizeForTab();
        }
        downloadButton.setOnClickListener(this);

        if (useSmartHome == useGoogle) {
            instructionsText.setText("Step 1: Download Google Assistant App\n\nStep 2: Tap the User icon in the top right corner and select Settings\n\nStep 3: Tap the Assistant tab and select Home control\n\nStep 4: Add device by using the + icon in the bottom right corner\n\nStep 5: Select Modern Forms from the list and authorize connection to Google");
            // GONE takes this heading out of the layout entirely, while the second communication
            // text is shown with a note about the devices that get created.
            beginCommunicationText.setVisibility(View.GONE);
            exampleBeginCommunicationText.setVisibility(View.VISIBLE);
            exampleBeginCommunicationText.setText("Google Assistant will create one device for the fan and one device for the light");
            thingToTryText.setVisibility(View.VISIBLE);
            exampleText.setVisibility(View.VISIBLE);
            exampleText.setText("Turn <Living Room> Light ON\n\nIncrease <Living Room> Fan to Level 2\n\nTurn <Living Room> Light to 50");
            // mContext.getDrawable depends on onAttach having already run, which the fragment
            // lifecycle ensures before onCreateView.
            mainLogo.setImageDrawable(mContext.getDrawable(R.drawable.google_logo));
            if (AppUtils.isTablet()){
                // setMiniLogoParams edits the logo's current LayoutParams object in place; passing
                // it back through setLayoutParams makes the view lay out again at 170 by 55
                // pixels.
                ViewGroup.LayoutParams params = setMiniLogoParams();
                connectTv.setTextSize(27);
                miniLogo.setLayoutParams(params);
                miniLogo.setImageDrawable(mContext.getDrawable(R.drawable.google_logo));
            }else{
                miniLogo.setImageDrawable(mContext.getDrawable(R.drawable.google_logo));
            }
        } else if (useSmartHome == useAlexa) {
            instructionsText.setText("Step 1: Download Amazon Alexa App\n\nStep 2: Search for Modern Forms Smart Home Skill\n\nStep 3: Enable Skill\n\nStep 4: Authorize connection to Amazon Alexa\n\nStep 5: Discover Smart home devices");
            beginCommunicationText.setVisibility(View.GONE);
            // For type 2 both communication texts are GONE and take no room, while the heading and
            // example phrases below stay visible.
            exampleBeginCommunicationText.setVisibility(View.GONE);
            thingToTryText.setVisibility(View.VISIBLE);
            exampleText.setVisibility(View.VISIBLE);
            exampleText.setText("Alexa, Turn <Living Room> Fan ON\n\nAlexa, Increase <Living Room> Fan speed\n\nAlexa, Turn <Living Room> Light ON\n\nAlexa, Set <Living Room> Light to 10%");
            mainLogo.setImageDrawable(mContext.getDrawable(R.drawable.amazon_alexa_logo));
            if (AppUtils.isTablet()){
                ViewGroup.LayoutParams params = setMiniLogoParams();
                connectTv.setTextSize(27);
                miniLogo.setLayoutParams(params);
                miniLogo.setImageDrawable(mContext.getDrawable(R.drawable.amazon_alexa_logo));
            }else{
                miniLogo.setImageDrawable(mContext.getDrawable(R.drawable.amazon_alexa_logo));
            }
        } else if (useSmartHome == useSmartThings) {
            instructionsText.setText("Step 1: Download Samsung SmartThings App\n\nStep 2: Add SmartThings device Manually\n\nStep 3: Navigate to \"All brands\"\n\nStep 4: Select Modern Forms\n\nStep 5: Authorize Connection to SmartThings");
            // INVISIBLE, unlike GONE in the other branches, hides all four texts but keeps the
            // space they occupy; exampleText is never given text for type 3.
            beginCommunicationText.setVisibility(View.INVISIBLE);
            exampleBeginCommunicationText.setVisibility(View.INVISIBLE);
            thingToTryText.setVisibility(View.INVISIBLE);
            exampleText.setVisibility(View.INVISIBLE);
            mainLogo.setImageDrawable(mContext.getDrawable(R.drawable.smart_things_logo_new));
            if (AppUtils.isTablet()){
                ViewGroup.LayoutParams params = setMiniLogoParams();
                connectTv.setTextSize(27);
                miniLogo.setLayoutParams(params);
                miniLogo.setImageDrawable(mContext.getDrawable(R.drawable.smart_things_logo_new));
            }else{
                miniLogo.setImageDrawable(mContext.getDrawable(R.drawable.smart_things_logo_new));
            }
        }

        return mView;
    }

    /**
     * Button height 80 is in raw pixels, because LayoutParams sizes are pixels, while
     * setTextSize(float) takes sp; MATCH_PARENT stretches the button across its parent.
     */
    private void changeSizeForTab() {

        ViewGroup.LayoutParams params = downloadButton.getLayoutParams();
        params.height = 80;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        downloadButton.setLayoutParams(params);
        instructionsText.setTextSize(22);
        beginCommunicationText.setTextSize(22);
        exampleBeginCommunicationText.setTextSize(22);
        thingToTryText.setTextSize(22);
        exampleText.setTextSize(22);
    }

    /**
     * Returns the mini logo's existing LayoutParams object after setting 170 by 55 pixels on it;
     * the caller applies it with setLayoutParams so the view is laid out with the new size.
     */
    private ViewGroup.LayoutParams setMiniLogoParams(){
        ViewGroup.LayoutParams params = miniLogo.getLayoutParams();
        params.width = 170;
        params.height = 55;
        return params;
    }
    @Override
    public void onClick(View view) {
        // Drops the click whenever OnClickUtils.isFastClick returns true, before any store intent
        // is built.
        if (OnClickUtils.isFastClick()) {
            return;
        }
        if (view == downloadButton) {
            // The literals 1, 2 and 3 equal the type constants; any other value opens nothing.
            if (useSmartHome == 1) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.googleassistant")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.googleassistant")));
                }
            } else if (useSmartHome == 2) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.amazon.dee.app")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.amazon.dee.app")));
                }
            } else if (useSmartHome == 3) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.samsung.android.oneconnect")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.samsung.android.oneconnect")));
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for drawable loading in onCreateView and cleared in onDetach, so the fragment stops
        // referencing the host once detached.
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }
}
