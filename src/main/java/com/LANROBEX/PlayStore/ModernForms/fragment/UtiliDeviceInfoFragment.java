/*
 * Shows details of the fan reached at its access-point address and offers utilities for it: fan
 * and light switches, a certificate health check, adding a remote, and a firmware update. On each
 * resume, the fields are reset to placeholders and the device shadow is fetched through
 * NetworkManager. When the reply has both a client id and a MAC, updateDataUI stores the client id
 * and firmware version and then starts the firmware check on its own. Separately, the reset-reason
 * code is polled every 15 seconds on the main thread, from view creation until onDestroy. The host
 * activity reference comes from onAttach and is cleared on detach and destroy, so callbacks
 * re-check it before use. Every request subscription goes into one CompositeDisposable, which
 * onDestroy clears.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.LANROBEX.PlayStore.ModernForms.FwUtils;
import com.LANROBEX.PlayStore.ModernForms.Hosts;
import com.LANROBEX.PlayStore.ModernForms.NetworkCenter;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.EditRemoteActivity;
import com.LANROBEX.PlayStore.ModernForms.activity.UtilitesActivity;
import com.LANROBEX.PlayStore.ModernForms.listener.OnSingleClickListener;
import com.LANROBEX.PlayStore.ModernForms.manager.NetworkManager;
import com.LANROBEX.PlayStore.ModernForms.manager.OTACheckManager;
import com.LANROBEX.PlayStore.ModernForms.utils.ShadowUtils;
import com.zentetec.light.common.BaseFragment;
import com.zentetec.light.common.dialog.MsgDialogFragment;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public class UtiliDeviceInfoFragment extends BaseFragment {

    private static final String TAG = "UtiliDeviceInfoFragment";
    /**
     * Set in onAttach only when the host is a UtilitesActivity; otherwise it stays null and the
     * guarded methods return early.
     */
    private UtilitesActivity mUtilitesActivity;

    private TextView mUtili_mac, mUtili_deviceinfo_ip, mUtili_deviceinfo_firmware, mTv_show_utili_reset_reason;
    private int retryReadInitialCount = 0;
    private String mCurrentMac;
    private String mCurrentFWVersion;
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    private String mClientId;
    /**
     * Both flags start false and are set only after a successful device-info read, so adding a
     * remote earlier passes false for each.
     */
    private boolean mIsG3Fan;
    private boolean mIsUVCFan;
    /**
     * Every device request here goes to this address, the fan's access point.
     */
    public final String baseIp = Hosts.fanAp();
    /**
     * Tracks only the tap-to-login dialog, so it can be dismissed before a new one is shown and
     * again in onDestroy.
     */
    private MsgDialogFragment mMsgDialog;
    public static final String TAG_TAPTOLOGIN_DIALOG = "tag_taptologin_dialog";

    /**
     * Bound to the main looper, so the polling runnable and the view updates it causes run on the
     * UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Delay in milliseconds between reset-reason polls, and also after a failed poll.
     */
    public static final int DELAY_CHECK = 15000;

    public UtiliDeviceInfoFragment() {
        // Required empty public constructor
    }

    public static UtiliDeviceInfoFragment newInstance() {
        UtiliDeviceInfoFragment fragment = new UtiliDeviceInfoFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_utili_device_info;
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void lazyFetchData() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The activity's shared button is hidden while this page is shown.
        Button disButton = (Button) getActivity().findViewById(R.id.utilites_dis_button);
        disButton.setVisibility(View.GONE);

        mUtili_mac = (TextView) view.findViewById(R.id.tv_utili_mac);
        mUtili_deviceinfo_ip = (TextView) view.findViewById(R.id.tv_utili_deviceinfo_IP);
        mUtili_deviceinfo_firmware = (TextView) view.findViewById(R.id.tv_utili_deviceinfo_firmware);
        mTv_show_utili_reset_reason = (TextView) view.findViewById(R.id.tv_show_utili_reset_reason);

        TextView bt_utili_device_health_btn = (TextView) view.findViewById(R.id.bt_utili_device_health);
        TextView bt_utili_add_remote = (TextView) view.findViewById(R.id.bt_utili_add_remote);
        Switch mSwitchUtiliFan = (Switch) view.findViewById(R.id.switch_utili_fan);
        Switch mSwitchUtiliLight = (Switch) view.findViewById(R.id.switch_utili_light);

        bt_utili_device_health_btn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                didClickUtiliDeviceHealthCheck();
            }
        });


        TextView fwCheckBtn = (TextView) view.findViewById(R.id.bt_utili_fw_check_button);
        fwCheckBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                checkAndPerformOTA();
            }
        });

        bt_utili_add_remote.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                startAddRemote();
            }
        });

        // Each toggle sends a command right away; the switch state is never read back from the
        // device.
        mSwitchUtiliFan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    controlFan(true);
                } else {
                    controlFan(false);
                }
            }
        });

        mSwitchUtiliLight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    controlLight(true);
                } else {
                    controlLight(false);
                }
            }
        });

        // Starts the reset-reason polling chain, which keeps rescheduling itself until onDestroy
        // removes the pending runnable.
        getResetReasonCode();

        // A long press copies the shown reset-reason text to the clipboard, and does nothing if
        // the text is blank.
        mTv_show_utili_reset_reason.setOnLongClickListener(view12 -> {
            String text = mTv_show_utili_reset_reason.getText().toString().trim();
            if (!TextUtils.isEmpty(text)) {
                ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("newPlainTextLabel", text);
                clipboard.setPrimaryClip(clip);
            }
            // Returning false leaves the long click unconsumed, so other long-click handling still
            // runs.
            return false;
        });
    }

    /**
     * Reads the dynamic shadow and shows its FrCodes value; an empty or absent code leaves the
     * previous text in place.
     */
    private void getResetReasonCode() {
        Disposable resetDisposable = NetworkManager.getInstance().getUtilityDynamicShadowLocal(baseIp, new Consumer<JSONObject>() {
            @Override
            public void accept(JSONObject jsonObject) throws Exception {
                // The next poll is queued before the text is touched, so an exception while
                // updating the view does not stop the polling.
                handler.postDelayed(checkResetReasonRunnable, DELAY_CHECK);
                if (!TextUtils.isEmpty(jsonObject.optString("FrCodes"))) {
                    mTv_show_utili_reset_reason.setText(jsonObject.optString("FrCodes"));
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Failures also reschedule, so a device that is briefly unreachable is polled
                // again 15 seconds later.
                handler.postDelayed(checkResetReasonRunnable, DELAY_CHECK);
            }
        });
        // Clearing this container in onDestroy drops any reply still in flight, so it cannot reach
        // the destroyed views.
        mCompositeDisposable.add(resetDisposable);
    }

    private Runnable checkResetReasonRunnable = new Runnable() {
        @Override
        public void run() {
            getResetReasonCode();
        }
    };

    /**
     * Turning on sends {"lightOn":true,"lightBrightness":100}; turning off sends only
     * {"lightOn":false}.
     */
    private void controlLight(boolean isChecked) {
        JSONObject objNeedReportedData = new JSONObject();
        try {
            objNeedReportedData.put("lightOn", isChecked);
            if (isChecked) {
                objNeedReportedData.put("lightBrightness", 100);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Both callbacks are null, so the result of the command is neither shown nor retried.
        NetworkManager.getInstance().setDataToDevice(objNeedReportedData, baseIp, null, null);
    }

    /**
     * Turning on sends {"fanOn":true,"fanSpeed":3}; turning off sends only {"fanOn":false}.
     */
    private void controlFan(boolean isChecked) {
        JSONObject objNeedReportedData = new JSONObject();
        try {
            objNeedReportedData.put("fanOn", isChecked);
            if (isChecked) {
                objNeedReportedData.put("fanSpeed", 3);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NetworkManager.getInstance().setDataToDevice(objNeedReportedData, baseIp, null, null);
    }

    /**
     * Opens the remote editor with the device address and the fan-type flags learned from the last
     * device-info read.
     */
    private void startAddRemote() {
        Intent intent = new Intent(mUtilitesActivity, EditRemoteActivity.class);
        intent.putExtra("arg_param_ip", baseIp);
        intent.putExtra("arg_param_isuvc", mIsUVCFan);
        intent.putExtra("arg_param_isG3", mIsG3Fan);
        startActivity(intent);
    }

    /**
     * Runs from the firmware button and, without user action, after each successful device-info
     * read, so the update-available or up-to-date dialog can appear on every resume.
     */
    private void checkAndPerformOTA() {
        final String fwType = FwUtils.getFwType(mCurrentFWVersion);
        // Stops with a dialog when no firmware file exists for the type derived from the current
        // version.
        if (!FwUtils.isFileByFwType(fwType)) {
            showMsgDialog(getString(R.string.dialog_title_fw_not_available),
                    getString(R.string.dialog_msg_fw_not_available),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null);
            return;
        }

        // A known version is split on dots; for example, "1.2" gives two parts and goes straight
        // to the update, while "1.2.3" gives three and is compared with the cloud version.
        if (!TextUtils.isEmpty(mCurrentFWVersion)) {
            String[] currentVerArray = mCurrentFWVersion.split("\\.");
            if (currentVerArray.length < 3) {
                //if current version format mismatch, needs to update firmware
                startOTA(fwType);
                return;
            }
            // The latest cloud version is looked up from the current version's parts; a cloud
            // result with fewer than three parts ends the check without any message.
            String serverVer = OTACheckManager.getInstance().getCloudLatestFwVersion(currentVerArray);
            String[] serverVerArray = serverVer.split("\\.");
            if (serverVerArray.length < 3) {
                return;
            }

            // The dialog for an up-to-date device is shown only while the fragment is added and
            // the activity is alive.
            boolean isNeedOTA = OTACheckManager.getInstance().isNeedOTAFromVer(currentVerArray, serverVerArray);
            if (isNeedOTA) {
                startOTA(fwType);
            } else {
                if (mUtilitesActivity != null && !mUtilitesActivity.isFinishing() && isAdded()) {
                    showMsgDialog(getString(R.string.firmware_update),
                            getString(R.string.msg_latest_fw_installed),
                            (dialog, which) -> dialog.dismiss(), null);
                }
            }

        } else if (TextUtils.isEmpty(mClientId)) {
            // Reached only when no firmware version has been read and no client id is known. If a
            // client id is known but the version is still empty, the check ends silently.
            if (mUtilitesActivity != null && !mUtilitesActivity.isFinishing()) {
                Toast.makeText(mUtilitesActivity, "No device now.", Toast.LENGTH_LONG).show();
            }
            return;
        }
    }

    /**
     * Asks for confirmation first; only the Update button starts the local transfer, and Cancel
     * just closes the dialog.
     */
    private void startOTA(String fwType) {
        showMsgDialog(getString(R.string.update_available),
                getString(R.string.msg_update_utili_device),
                (dialog, which) -> {
                    dialog.dismiss();
                    if (mUtilitesActivity == null || mUtilitesActivity.isFinishing()) {
                        return;
                    }

                    // A non-cancelable loading view is shown for the whole transfer and is updated
                    // by the progress callback.
                    showLoading(getResources().getString(R.string.msg_updating_fw), null, false);
                    String ip = baseIp;
                    // The first callback runs when the transfer ends, and the second reports
                    // progress; each re-checks that the fragment and activity are still usable,
                    // since the transfer can outlive them.
                    OTACheckManager.getInstance().processLocalOTA(
                            (isSuccess, errCode) -> {
                                if (!isAdded() || mUtilitesActivity == null ||
                                        mUtilitesActivity.isFinishing() || getContext() == null) {
                                    return;
                                }
                                // When the transfer finishes, the loading view is closed and the
                                // tap-to-login dialog opens; its OK button leaves this page
                                // through onBackPressed.
                                mUtilitesActivity.dismissLoading();
                                showTapToLoginDialog(getContext().getResources().getString(R.string.fw_update_success),
                                        getContext().getResources().getString(R.string.tap_to_login),
                                        (dialogInternal, which1) -> {
                                            dialogInternal.dismiss();
                                            mUtilitesActivity.onBackPressed();
                                        }, null);
                            },
                            completion -> {
                                Log.d(TAG, "onProgressCompletion: progress=" + completion);
                                if (!isAdded() || mUtilitesActivity == null ||
                                        mUtilitesActivity.isFinishing() || getContext() == null) {
                                    return;
                                }
                                // The progress value is shown as the loading subtitle; for
                                // example, 42 becomes "42%".
                                mUtilitesActivity.showLoading(getContext().getResources().getString(R.string.msg_updating_fw), completion + "%", false);
                            }, ip, fwType);
                },
                (dialog, which) -> dialog.dismiss(), false, getString(R.string.update), getString(R.string.cancel));
    }


    private void showTapToLoginDialog(String title, String message, DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnClickListener cancelListener) {
        // Any dialog already tracked is closed first, so at most one tap-to-login dialog is held
        // at a time.
        dismissUVCMsgDialog();
        mMsgDialog = MsgDialogFragment.newInstance(title, message, false, false, "", "");
        mMsgDialog.setOkClickListener(okListener);
        mMsgDialog.setCancelClickListener(cancelListener);
        mMsgDialog.show(mUtilitesActivity.getSupportFragmentManager(), TAG_TAPTOLOGIN_DIALOG);
    }

    public void dismissUVCMsgDialog() {
        if (mMsgDialog != null && mMsgDialog.isAdded()) {
            // Allowing state loss lets the dismissal proceed even after the activity has saved its
            // state, such as during onDestroy.
            mMsgDialog.dismissAllowingStateLoss();
        }
        mMsgDialog = null;
    }


    @Override
    public void onResume() {
        super.onResume();
        initDataUI();
        getUtiltDeviceInfo();
    }

    /**
     * Placeholders replace the last values on each resume, so stale device data is not shown while
     * the fresh read is pending.
     */
    private void initDataUI() {
        mUtilitesActivity.showLogo();
        mUtili_mac.setText("--.--");
        mUtili_deviceinfo_ip.setText("Local IP Address: --.--");
        mUtili_deviceinfo_firmware.setText("Firmware Version: --.--");
    }

    /**
     * Both the success and the error callbacks close the loading view that this call opens.
     */
    private void getUtiltDeviceInfo() {
        if (mUtilitesActivity == null) {
            return;
        }

        mUtilitesActivity.showLoading("Get device info...", null, false);
        Disposable disposable = NetworkManager.getInstance().getUtilityShadowLocal(baseIp, new Consumer<JSONObject>() {
            @Override
            public void accept(JSONObject reportedObj) throws Exception {
                mUtilitesActivity.dismissLoading();
                // A reply without a client id or a MAC is ignored: no field is updated and no
                // firmware check runs.
                if (TextUtils.isEmpty(reportedObj.optString("clientId")) || TextUtils.isEmpty(reportedObj.optString("mac"))) {
                    return;
                }
                updateDataUI(reportedObj);

                // Once set, the UVC flag stays true for the life of the fragment, even if a later
                // reply omits it.
                if (reportedObj.has("isUvcFan") && reportedObj.optBoolean("isUvcFan")) {
                    mIsUVCFan = true;
                }
                mIsG3Fan = ShadowUtils.isG3FanByJson(reportedObj);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                mUtilitesActivity.dismissLoading();
            }
        });
        mCompositeDisposable.add(disposable);

    }

    /**
     * Stores the client id needed by the health check and the firmware version needed by the
     * update check.
     */
    private void updateDataUI(JSONObject reportedObj) {
        mClientId = reportedObj.optString("clientId");
        String mac = reportedObj.optString("mac");
        // Shows the fixed access-point address, not an address reported by the device.
        String localIP = String.format("Local IP Address: %s", baseIp);

        if (!TextUtils.isEmpty(mac)) {
            mCurrentMac = mac;
            mUtili_mac.setText(mac);
            mUtili_deviceinfo_ip.setText(localIP);
        }

        String fm = reportedObj.optString("firmwareVersion");
        String fmStr = "Firmware Version: " + fm;
        // An empty firmware version keeps the placeholder and leaves any earlier stored version
        // unchanged.
        if (!TextUtils.isEmpty(fm)) {
            mCurrentFWVersion = fm;
            mUtili_deviceinfo_firmware.setText(fmStr);
        }

        if (!TextUtils.isEmpty(reportedObj.optString("FrCodes"))) {
            mTv_show_utili_reset_reason.setText(reportedObj.optString("FrCodes"));
        }

        // The reply object is passed along, but the check works from the stored firmware version
        // and client id.
        autoCheckFwOTA(reportedObj);
    }

    private void autoCheckFwOTA(JSONObject reportedObj) {
        checkAndPerformOTA();
    }


    private void retryGerDeviceInfo() {
        retryReadInitialCount = retryReadInitialCount + 1;
        Log.d(TAG, "getDeviceInitInfo: retryReadInitialCount =" + retryReadInitialCount);
        if (retryReadInitialCount <= 8) {
            getUtiltDeviceInfo();
        } else {
            getUtiltDeviceinfoFail();
        }
    }

    private void getUtiltDeviceinfoFail() {
        if (mUtilitesActivity == null || mUtilitesActivity.isFinishing()) {
            return;
        }
        mUtilitesActivity.dismissLoading();
        mUtilitesActivity.toastMsg("Get Device info Fail.");
    }

    /**
     * The check runs only after device info has supplied a client id; before that, the tap does
     * nothing.
     */
    private void didClickUtiliDeviceHealthCheck() {
        if (mUtilitesActivity == null || mUtilitesActivity.isFinishing()) {
            return;
        }
        if (TextUtils.isEmpty(mClientId)) {
            return;
        }

        String ip = baseIp;
        NetworkCenter.getInstance().sendConfigReadToDevice(ip, new NetworkCenter.SendConfigReadCompletion() {

            @Override
            public void onCompletion(String certString) {
                final String msg = getMessageForConfigRead(certString);
                if (!TextUtils.isEmpty(msg) && mUtilitesActivity != null && !mUtilitesActivity.isFinishing() && isAdded()) {
                    showMsgDialog(mUtilitesActivity.getString(R.string.alter_dialog_title), msg,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, null);
                }
            }
        });
    }

    /**
     * Turns the device's certificate reply into a message. The string comparisons ignore case, so
     * "ERROR" matches "error".
     */
    private String getMessageForConfigRead(String certString) {
        String msg;
        if ("error".equalsIgnoreCase(certString)) {
            msg = String.format("Error when checking device %s. You may need to try again.", mClientId);
        } else if ("cert is null".equalsIgnoreCase(certString)) {
            msg = String.format("Device %s does not have cloud certificate.", mClientId);
        } else if (certString.length() < 10) {
            msg = String.format("Device %s has INVALID cloud certificate ID: %s", mClientId, certString);
        } else {
            msg = String.format("Device %s has cloud certificate ID: %s", mClientId, certString);
        }
        return msg;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves the reference null, which the guarded methods treat as "no
        // activity".
        if (context instanceof UtilitesActivity) {
            mUtilitesActivity = (UtilitesActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mUtilitesActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissUVCMsgDialog();
        // Removes only the pending poll; a request already in flight is stopped by clearing the
        // disposables below.
        handler.removeCallbacks(checkResetReasonRunnable);
        mUtilitesActivity = null;
        mCompositeDisposable.clear();
    }

}
