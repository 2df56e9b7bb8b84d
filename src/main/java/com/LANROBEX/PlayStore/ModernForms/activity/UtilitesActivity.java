/*
 * Runs a device-setup screen in a single fragment container. It starts on the initial add-device
 * fragment, then asks the network for device info and swaps to the device-info fragment once
 * ShadowUtils.isMFfans accepts the reply. A null or rejected reply schedules checkAPRunnable on
 * the main-looper handler, which repeats the query every delay_checkAP ms until it succeeds or the
 * activity is destroyed. Connectivity events and onResume start a query only while isCheckingWifi
 * is false; the first query sets it true and this class never clears it. Hosted fragments call the
 * public methods to open RF pairing, show its result and toggle the dismiss button and logo.
 */
package com.LANROBEX.PlayStore.ModernForms.activity;

import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;

import com.LANROBEX.PlayStore.ModernForms.ConnectionStateMonitor;
import com.LANROBEX.PlayStore.ModernForms.Hosts;
import com.LANROBEX.PlayStore.ModernForms.MyApplication;
import com.LANROBEX.PlayStore.ModernForms.NetworkCenter;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.fragment.InitialAddDeviceFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.RFPairingFinishedFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.RFParingFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.UtiliDeviceInfoFragment;
import com.LANROBEX.PlayStore.ModernForms.listener.OnSingleClickListener;
import com.LANROBEX.PlayStore.ModernForms.utils.ActivityUtils;
import com.LANROBEX.PlayStore.ModernForms.utils.AppUtils;
import com.LANROBEX.PlayStore.ModernForms.utils.ShadowUtils;

public class UtilitesActivity extends BaseActivity {
    private static final String TAG = "UtilitesActivity";
    public static final String TAG_Utilities_Guide_Fragment = "UtilitiesGuideFragment";
    /**
     * Base address handed to RFParingFragment when the user opens remote pairing.
     */
    public final String defaultBaseIp = Hosts.fanAp();

    private Button mUtilites_dis_button;
    private ImageView mLogin_logoview3;
    /**
     * Wait between device-info retries: 3000 ms, so a missing or unrecognised device is asked
     * again about every 3 seconds.
     */
    private static int delay_checkAP = 3000;
    /**
     * Guards onResume and the network observer from starting a query while one has already
     * started; set in getUtiliDeviceInfoForAP.
     */
    private boolean isCheckingWifi = false;

    /**
     * Bound to the main looper so checkAPRunnable and its fragment swaps run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_utilites);

        mUtilites_dis_button = findViewById(R.id.utilites_dis_button);
        mLogin_logoview3 = findViewById(R.id.login_logoview3);

        initFragment();
        initWifiObserver();

        mUtilites_dis_button.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        });
        // Tablets resize the same logo view that the visibility methods below toggle.
        if (AppUtils.isTablet()) {
            ImageView iv_ilo = findViewById(R.id.login_logoview3);
            AppUtils.setIvLogoForTablet(iv_ilo);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recreates the handler if absent, so the retry calls below have one to post to.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        if (!isCheckingWifi) {
            checkCurrentWify();
        }
    }

    /**
     * wifi 监听
     */
    private void initWifiObserver() {
        ConnectionStateMonitor connectionStateMonitor = new ConnectionStateMonitor(MyApplication.getContext(), true);
        connectionStateMonitor.observe(this, new Observer<NetworkInfo>() {
            @Override
            public void onChanged(NetworkInfo networkInfo) {
                // Reacts only to a connected network with no check started, e.g. after the user
                // joins a new Wi-Fi.
                if (!isCheckingWifi && networkInfo != null && networkInfo.isConnected()) {
                    Log.d(TAG, "connectionStateMonitor onChanged: networkInfo was connected");
                    checkCurrentWify();
                }
            }
        });
    }

    /**
     * 初始化wifi fragment的界面
     */
    private void initFragment() {
        // create fragment
        ActivityUtils.replaceFragment(this, R.id.fl_utilites_container, InitialAddDeviceFragment.newInstance(), false, TAG_Utilities_Guide_Fragment, true);
    }

    /**
     * 校验当前连接的wifi是否为设备AP
     */
    private void checkCurrentWify() {
        // Drops any queued retry first, so a direct check and a delayed one don't overlap.
        handler.removeCallbacks(checkAPRunnable);
        getUtiliDeviceInfoForAP();
    }

    private void getUtiliDeviceInfoForAP() {
        isCheckingWifi = true;
        // The reply arrives in this callback; each branch either shows the device screen or queues
        // exactly one retry.
        NetworkCenter.getInitialDeviceInfo(object -> {
            if (object != null) {
                boolean isAp = ShadowUtils.isMFfans(object);
                if (isAp) {
                    handler.removeCallbacks(checkAPRunnable);
                    if (isAp) {
                        // Skips the fragment transaction when the reply arrives after the activity
                        // began finishing.
                        if (!isFinishing()) {
                            ActivityUtils.replaceFragment(UtilitesActivity.this, R.id.fl_utilites_container,
                                    UtiliDeviceInfoFragment.newInstance(), true, "UtiliDeviceInfoFragment", true);
                        }
                    } else {
                        handler.removeCallbacks(checkAPRunnable);
                        handler.postDelayed(checkAPRunnable, delay_checkAP);
                    }
                } else {
                    handler.removeCallbacks(checkAPRunnable);
                    handler.postDelayed(checkAPRunnable, delay_checkAP);
                }
            } else {
                // Null reply (e.g. no device reachable yet): clear and reschedule so at most one
                // retry is pending.
                handler.removeCallbacks(checkAPRunnable);
                handler.postDelayed(checkAPRunnable, delay_checkAP);
            }
        });
    }

    /**
     * Re-runs the query only; the scheduling decision stays in the reply callback.
     */
    Runnable checkAPRunnable = new Runnable() {
        @Override
        public void run() {
            getUtiliDeviceInfoForAP();
        }
    };

    /**
     * Called by hosted fragments to move to RF remote pairing against defaultBaseIp.
     */
    public void openAddRemote() {
        ActivityUtils.replaceFragment(this, R.id.fl_utilites_container,
                RFParingFragment.newInstance(defaultBaseIp, true), true, "RFParingFragment", true);
    }

    /**
     * Dismiss button and logo both visible; disDissAndLogo hides both, showLogo keeps only the
     * logo.
     */
    public void showDissAndLogo() {
        mUtilites_dis_button.setVisibility(View.VISIBLE);
        mLogin_logoview3.setVisibility(View.VISIBLE);
    }

    public void disDissAndLogo() {
        mUtilites_dis_button.setVisibility(View.GONE);
        mLogin_logoview3.setVisibility(View.GONE);
    }

    public void showLogo() {
        mUtilites_dis_button.setVisibility(View.GONE);
        mLogin_logoview3.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the pairing outcome screen, passing success and the device type through to the
     * fragment.
     */
    public void didFinishRFPairingWithResult(boolean success, String deviceType) {
        ActivityUtils.replaceFragment(this, R.id.fl_utilites_container,
                RFPairingFinishedFragment.newInstance(success, deviceType, true), true, "RFPairingFinishedFragment", true);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        // With 2 or more back-stack entries, back pops to the previous fragment; with 0 or 1 the
        // whole activity finishes.
        if (count > 1) {
            super.onBackPressed();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending retry before nulling the field, so a queued run can't fire after
        // destroy.
        handler.removeCallbacks(checkAPRunnable);
        checkAPRunnable = null;
    }
}
