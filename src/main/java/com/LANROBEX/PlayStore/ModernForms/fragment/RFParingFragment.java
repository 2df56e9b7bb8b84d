package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.ShadowManager;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;
import com.LANROBEX.PlayStore.ModernForms.activity.UtilitesActivity;
import com.LANROBEX.PlayStore.ModernForms.manager.NetworkManager;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zentetec.light.common.utils.LogUtil;
import com.zentetec.light.common.utils.OnClickUtils;

import org.json.JSONException;
import org.json.JSONObject;

// This is where RFPairing happens, sending all the commands and checking status
public class RFParingFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "RFParingFragment";
    View mView;
    private Context mContext;

    // Timings for the RFPairing mode
    private static final int intervalStart = 4000;
    /**
     * The device is polled every 3 s while pairing. With the 250 s limit below, that is at most
     * about 83 polls (250000 / 3000).
     */
    private static final int intervalCheck = 3000;
    /**
     * Overall pairing timeout of 250 s, counted from the reply to the "on" command, not from the
     * button press.
     */
    private static final int intervalEnd = 250000;

    // Vars
    int currentState = 0; // 0 = waiting to be started, 1 = waiting for the wall control, 2 = pairing in progress
    private String mIpString;

    /**
     * Static handlers are shared by every instance and bound to the Looper of the thread that
     * loaded the class. removeCallbacks only drops this instance's runnables, so another
     * instance's posts are unaffected.
     */
    private static Handler handlerStart = new Handler();
    private static Handler handlerEnd = new Handler();
    private static Handler handlerCheck = new Handler();
    // From the factory method paramaters
    public final static String IP_PARAMS = "ip_params";

    /**
     * This key differs in case from RFPairingFinishedFragment's key, so each fragment's arguments
     * must be built by its own newInstance.
     */
    public final static String ISUTILITY_PARAMS = "isUtility_params";

    //是否是Utility界面过来的
    private boolean mIsUtility = false;


    // -------------- Element Variables
    ImageView mainImage;
    Button backButton;
    Button getStartedButton;
    TextView instructions;


    // -------------- Initial Setup

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param ipString Using an IPv4 as the string to send commands to
     * @return A new instance of fragment RFParingFragment.
     */
    public static RFParingFragment newInstance(String ipString, boolean isUtility) {

        Bundle args = new Bundle();
        args.putString(IP_PARAMS, ipString);
        args.putBoolean(ISUTILITY_PARAMS, isUtility);

        RFParingFragment fragment = new RFParingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public RFParingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mIpString = getArguments().getString(IP_PARAMS);
            mIsUtility = getArguments().getBoolean(ISUTILITY_PARAMS, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        mView = inflater.inflate(R.layout.fragment_rfparing, container, false);

        backButton = mView.findViewById(R.id.rfpairing_back_button);
        getStartedButton = mView.findViewById(R.id.rfpairing_getstarted_button);
        instructions = mView.findViewById(R.id.rfpairing_instructions_textfield);
        mainImage = mView.findViewById(R.id.rfpairing_main_imageview);


        backButton.setOnClickListener(this);
        getStartedButton.setOnClickListener(this);

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mIsUtility) {
            if (mContext instanceof UtilitesActivity) {
                UtilitesActivity mActivity = (UtilitesActivity) mContext;
                mActivity.disDissAndLogo();
            }
        }
        // The timers that onStop cancelled, or that ran while the screen was paused, start again
        // for the step that pairing had reached.
        stopHandlers();
        if (currentState == 1) {
            handlerStart.postDelayed(runnableStartRFPairing, intervalStart);
        } else if (currentState == 2) {
            handlerEnd.postDelayed(runnableEndRFPairing, intervalEnd);
            handlerCheck.postDelayed(runnableCheckRFPairing, intervalCheck);
        }
    }

    @Override
    public void onStop() {

        // Cancels pending start, timeout and poll timers before stopping. A reply that comes later
        // may post one again, but it does nothing until onResume.
        stopHandlers();
        super.onStop();
    }

    // -------------- State Logic Updates
    public void changedState() {
        // After First button has been pressed
        if (currentState == 0) {
            currentState += 1;
            backButton.setVisibility(View.GONE);
            getStartedButton.setVisibility(View.GONE);
            instructions.setText("To pair your device, press" +
                    "the two buttons on your" +
                    "wall control panel at the" +
                    "same time. Hold for 3 seconds." +
                    "Pairing will start automatically.");
            // Uses mContext, so this must only run while the fragment is attached.
            mainImage.setImageDrawable(mContext.getDrawable(R.drawable.addremote));
        }
        else if (currentState == 1) {
            currentState += 1;
            instructions.setText("RF Pairing in Progress...");

            // Images For Remote
            AnimationDrawable frameAnimation = new AnimationDrawable();
            // Three 500 ms frames give a 1.5 s loop that repeats until the image is replaced.
            frameAnimation.addFrame( getResources().getDrawable(R.drawable.signal_1,null), 500 );
            frameAnimation.addFrame( getResources().getDrawable(R.drawable.signal_2,null), 500 );
            frameAnimation.addFrame( getResources().getDrawable(R.drawable.signal_3,null), 500 );
            frameAnimation.setOneShot(false);

            mainImage.setImageDrawable(frameAnimation);
            frameAnimation.start();
        }
        else if (currentState == 2) {
            Log.d("RFPairing:", "Not important");
        }
    }

    // -------------- Button Presses

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            //didClickRFPairingStartBackButton
            if (mContext instanceof Activity) {
                Activity mActivity = (Activity) mContext;
                mActivity.onBackPressed();
            }

        } else if (v == getStartedButton) {
            //didClickRFPairingStartGetStartedButton
            if (OnClickUtils.isFastClick()) return;

            // Either local control or the utility flow allows pairing. Otherwise the alert is
            // shown and currentState stays 0, so the button can be used again.
            if (ShadowManager.getInstance().getLocalControl() || mIsUtility) {// Can continue
                changedState(); // Advance the view
                // The sequence is: "off" is sent; its reply schedules "on" 4 s later, and the view
                // advances to state 2; the reply to "on" starts the 3 s polling and the 250 s
                // timeout.
                sendRFPairingCommandOff();
            } else { //Can't continue with out local control
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setCancelable(true);
                builder.setTitle(R.string.alter_dialog_title);
                builder.setMessage("There was an error finding your device.\nPlease check that you are on the same network and try again.");

                builder.setPositiveButton("OK", null);

                builder.show();
            }
        }
    }

    // -------------- Send Commands
    public void sendRFPairingCommandOff() {
        // With an empty IP nothing is sent and no timer is posted, so the screen remains in state
        // 1 until onResume posts the start.
        JSONObject mJsonObject =new JSONObject();
        try {
            mJsonObject.put("rfPairModeActive", false);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        if ( !TextUtils.isEmpty(mIpString) ){
            NetworkManager.getInstance().setDataToDevice(mJsonObject, mIpString, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d(TAG, "sendRFPairingCommandOff Response: "+response);
                    try {
                        if ( response != null ){

                            // Start off the other 2 handlers after these happen
                            handlerStart.postDelayed(runnableStartRFPairing, intervalStart);

                        }else{
                            rfPairingModeFailed();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    rfPairingModeFailed();
                }
            });
        }
    }
    public void sendRFPairingCommandOn() {

        JSONObject mJsonObject =new JSONObject();
        try {
            mJsonObject.put("rfPairModeActive", true);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        if ( !TextUtils.isEmpty(mIpString) ){
            NetworkManager.getInstance().setDataToDevice(mJsonObject, mIpString, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d(TAG, "sendRFPairingCommandOn Response: "+response);
                    try {
                        // Any reply, including null, starts the timeout and polling. Only a
                        // network error fails immediately.
                        handlerEnd.postDelayed(runnableEndRFPairing, intervalEnd);
                        handlerCheck.postDelayed(runnableCheckRFPairing, intervalCheck);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    rfPairingModeFailed();
                }
            });
        }
    }
    public void checkRFPairingStatus() {
        JSONObject mJsonObject =new JSONObject();
        LogUtil.d("start checkRFPairingStatus");
        try {
            // Unlike the on/off commands, a JSONException here does not stop the request being
            // sent.
            mJsonObject.put("queryDynamicShadowData", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if ( !TextUtils.isEmpty(mIpString) ){
            NetworkManager.getInstance().setDataToDevice(mJsonObject, mIpString, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if ( response != null ){
                            Log.d(TAG,"Checking  RFPairing shadow response: "+response);
                            // A missing key defaults to true and counts as still pairing. Only an
                            // explicit false from the device means success.
                            Boolean paringMode = response.optBoolean("rfPairModeActive", true);
                            if ( !paringMode ){
                                rfPairingModeSuccess();
                            }else{
                                handlerCheck.postDelayed(runnableCheckRFPairing, intervalCheck);
                            }
                        }else{
                            // Null replies and network errors just poll again. Only the timeout
                            // turns them into a failure.
                            handlerCheck.postDelayed(runnableCheckRFPairing, intervalCheck);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    handlerCheck.postDelayed(runnableCheckRFPairing, intervalCheck);
                }
            });
        }


    }

    /**
     * These runnables are kept as fields so removeCallbacks in stopHandlers can match the exact
     * instances that were posted. Each does nothing unless the screen is resumed.
     */
    private Runnable runnableStartRFPairing = new Runnable() {
        public void run() {
            if (!isResumed()) return;
            // Send on command
            sendRFPairingCommandOn();
            // Update the View
            changedState();
        }
    };

    private Runnable runnableEndRFPairing = new Runnable() {
        public void run() {
            if (!isResumed()) return;
            // Start timeout finished command
            rfPairingModeFailed();
        }
    };

    private Runnable runnableCheckRFPairing = new Runnable() {
        public void run() {
            if (!isResumed()) return;
            // Poll the pairing status
            checkRFPairingStatus();
        }
    };

    // Success or failure of the process

    /**
     * Called when the pairing times out or a pairing command fails.
     */
    public void rfPairingModeFailed() {
        // Timers stop first so a pending timeout or poll cannot report a second result.
        stopHandlers(); // no more timer related actions

        Log.d("RFPairingMode:", "This failed will need to show next screen with result");
        // When detached, mContext is null and the result is dropped.
        if (mContext instanceof Activity) {
            if (mIsUtility) {
                if (mContext instanceof UtilitesActivity) {
                    UtilitesActivity mActivity = (UtilitesActivity) mContext;
                    // Only the utility failure path pops this fragment. The success path and the
                    // MainActivity path leave the back stack to the host.
                    mActivity.getSupportFragmentManager().popBackStack();//关闭这个fragment 防止重复启动这个fragment
                    mActivity.didFinishRFPairingWithResult(false, mIpString);
                }
            } else {
                if (mContext instanceof MainActivity) {
                    MainActivity mActivity = (MainActivity) mContext;
                    mActivity.didFinishRFPairingWithResult(false, mIpString);
                }
            }

        }

    }

    /**
     * Called once the device reports that pairing mode is no longer active.
     */
    public void rfPairingModeSuccess() {
        stopHandlers(); // no more timer related actions

        Log.d("RFPairingMode:", "This succeeded will need to show next screen with result");
        if (mContext instanceof Activity) {
            if (mIsUtility) {
                //如果是从utility界面过来的 显示这个界面
                if (mContext instanceof UtilitesActivity) {
                    UtilitesActivity mActivity = (UtilitesActivity) mContext;
                    mActivity.didFinishRFPairingWithResult(true, mIpString);
                }
            } else {
                if (mContext instanceof MainActivity) {
                    MainActivity mActivity = (MainActivity) mContext;
                    mActivity.didFinishRFPairingWithResult(true, mIpString);
                }
            }

        }

    }

    // Need some cleanup of handlers
    public void stopHandlers() {
        handlerStart.removeCallbacks(runnableStartRFPairing);
        handlerEnd.removeCallbacks(runnableEndRFPairing);
        handlerCheck.removeCallbacks(runnableCheckRFPairing);
    }


    // -------------- Cleanup

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mContext = null;
    }
}
