/*
 * Runs the screen flow that adds a device to the user's account, swapping fragments inside one
 * container as the steps advance. On start, on resume and whenever connectivity comes up, it asks
 * for the device's initial info and repeats every three seconds until the reply passes
 * ShadowUtils.isMFfans. A matching reply is checked for a firmware upgrade, which may run a local
 * upload, before the network step is shown. After the fragments hand back network and device
 * names, the registration JSON goes to the device, and a successful reply starts three parallel
 * searches (local discovery, cloud lookup, and a twelve-second poll) that share canLocalControl,
 * canRemoteControl and ipString. The poll moves on to step five when a flag is set or offers a
 * retry dialog when it runs out of attempts; all delayed work runs on one main-looper handler that
 * onDestroy empties.
 */
package com.LANROBEX.PlayStore.ModernForms.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.LANROBEX.PlayStore.ModernForms.ConnectionStateMonitor;
import com.LANROBEX.PlayStore.ModernForms.FwUtils;
import com.LANROBEX.PlayStore.ModernForms.Hosts;
import com.LANROBEX.PlayStore.ModernForms.MyApplication;
import com.LANROBEX.PlayStore.ModernForms.NetworkCenter;
import com.LANROBEX.PlayStore.ModernForms.Objects.ControllerObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceShadow;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.UploadTask;
import com.LANROBEX.PlayStore.ModernForms.fragment.AddDeviceStepFive;
import com.LANROBEX.PlayStore.ModernForms.fragment.AddDeviceStepFour;
import com.LANROBEX.PlayStore.ModernForms.fragment.AddDeviceStepThree;
import com.LANROBEX.PlayStore.ModernForms.fragment.InitialAddDeviceFragment;
import com.LANROBEX.PlayStore.ModernForms.manager.NetworkManager;
import com.LANROBEX.PlayStore.ModernForms.manager.NsdDevicesManager;
import com.LANROBEX.PlayStore.ModernForms.manager.OTACheckManager;
import com.LANROBEX.PlayStore.ModernForms.manager.WacUserManager;
import com.LANROBEX.PlayStore.ModernForms.utils.MyTimeUtils;
import com.LANROBEX.PlayStore.ModernForms.utils.MyToCloudLogManager;
import com.LANROBEX.PlayStore.ModernForms.utils.PrefUtils;
import com.LANROBEX.PlayStore.ModernForms.utils.ShadowUtils;
import com.google.gson.Gson;
import com.zentetec.light.common.dialog.MsgDialogFragment;
import com.zentetec.light.common.utils.LogUtil;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.realm.Realm;

import it.ennova.zerxconf.ZeRXconf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;

public class AddDeviceActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "AddDeviceActivity";
    private static final String TAG_CHECK_AGAIN_DIALOG = "tag_check_again_dialog";

    /**
     * Delay in milliseconds between cloud lookups in checkCloudForClientId, so ten seconds.
     */
    private static final int cloudInterval = 1000 * 10;
    /**
     * Delay in milliseconds between runs of the poll runnable, so twelve seconds;
     * startSearchingNetwork also uses it for the first run.
     */
    private static final int interval = 1000 * 12;
    private static final int REQUEST_LOCATE = 1;

    /**
     * Set by getDeviceInfoForAP and cleared only after a failed upload or by deviceRebootRunnable,
     * so while true, neither onResume nor the connectivity observer starts another round of
     * checks.
     */
    private boolean isCheckingWifi = false; //If already checking access point
    /**
     * True from the user confirming the firmware dialog until the upload fails or the reboot wait
     * ends; while true, device-info replies neither dismiss dialogs nor start the version check.
     */
    private boolean isUpdatingFirmware = false;
    /**
     * Written into the cloud log after each upload attempt.
     */
    private boolean isFwUpdateSuccess = false;
    private String version = "";
    private int retryReadInitialCount = 0;
    /**
     * Bound to the main looper, so every runnable posted here may touch views and fragments.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Address used as the upload target and in the registration error match; discovered devices
     * whose IP equals it are not counted as found on the home network.
     */
    public final String DEFAULT_IP = Hosts.fanAp();
    /**
     * Pending registration request; disposed before a new one is sent so only the newest request
     * reports back.
     */
    private Disposable disposableRegister = null;

    private UploadTask mUploadTask;
    private CompositeDisposable mCompositeDisposable;

    /**
     * Set inside isNeedUpdate when the first firmware part is "02", and passed to the step-three
     * fragment.
     */
    private boolean mIsG3FW;

    /**
     * Step marker: 1 on the initial fragment, 3 once the device replied, 4 after network entry, 5
     * on the last fragment; checkCloudForClientId stops retrying once it reads 5.
     */
    int currentStep;

    Button backButton;
    String currentChip;
    String clientId;

    String theDeviceName;
    String theNetworkName;
    String theNetworkPassword;

    AddDeviceStepFive stepFive;

    /**
     * Both flags are written by the discovery and cloud callbacks and read by the poll runnable,
     * which gives canLocalControl priority.
     */
    boolean canLocalControl;
    boolean canRemoteControl;

    /**
     * tries counts poll runs, lambdaTries counts cloud lookups; startSearchingNetwork resets both
     * and ipString.
     */
    int tries;
    int lambdaTries;
    String ipString;
    /**
     * Static, so it is shared by every instance of this activity; whoever clears it also releases
     * MainActivity.multicastLock.
     */
    private static Subscription discoverySubscription;
    private MsgDialogFragment mCheckAgainDialog;
    /**
     * Wait in milliseconds before asking the device for its info again after a missing or
     * non-matching reply.
     */
    private static int delay_checkAP = 3 * 1000;

    /**
     * Scheduled re-check of the device info; checkWifiAndSearchNet and the completion below remove
     * it before posting so only one is pending.
     */
    Runnable checkAPRunnable = new Runnable() {
        @Override
        public void run() {
            getDeviceInfoForAP();
        }
    };

    /**
     * Handles each device-info reply: a matching device ends the three-second polling, any other
     * reply including null schedules the next check.
     */
    NetworkCenter.DeviceShadowCompletion mDeviceShadowCompletion = new NetworkCenter.DeviceShadowCompletion() {
        @Override
        public void onCompletion(JSONObject jsonObject) {
            if (jsonObject != null) {
                if (ShadowUtils.isMFfans(jsonObject)) {
                    handler.removeCallbacks(checkAPRunnable);
                    currentStep = 3;
                    Log.d("AddDeviceActivity:", "Current WiFi Matched Fan, AP mac: " + currentChip);
                    Log.d(TAG, "checkWifiAndSearchNet: isUpdatingFirmware =" + isUpdatingFirmware);
                    // During an upload the matched reply is ignored apart from stopping the
                    // polling, so the update dialogs stay on screen.
                    if (!isUpdatingFirmware) {
                        dismissMsgDialog();
                        isFwUpdateSuccess = false;
                        getDeviceInitInfo(jsonObject);
                    }
                } else {
                    // The dialog stays only while a firmware update is running.
                    if (!isUpdatingFirmware)
                        dismissMsgDialog();
                    // Removing before posting keeps one pending check even if replies arrive close
                    // together.
                    handler.removeCallbacks(checkAPRunnable);
                    handler.postDelayed(checkAPRunnable, delay_checkAP);
                }
            } else {
                if (!isUpdatingFirmware)
                    dismissMsgDialog();
                handler.removeCallbacks(checkAPRunnable);
                handler.postDelayed(checkAPRunnable, delay_checkAP);
            }

        }
    };
    /**
     * Result of the local firmware upload: on success it waits for the device to reboot, on
     * failure it clears both flags so the next device check can run.
     */
    public UploadTask.UploadTaskCompletion mUploadTaskCompletion = new UploadTask.UploadTaskCompletion() {
        @Override
        public void onCompletion(boolean isSuccess, int errorCode) {
            try {
                // The loading view is closed first so that neither outcome leaves it showing
                // behind the dialog.
                dismissLoading();
                if (!isFinishing()) {
                    if (isSuccess) {
                        isFwUpdateSuccess = true;
                        showMsgDialog(
                                getString(R.string.dialog_title_fw_update_success),
                                getString(R.string.dialog_msg_fw_update_success),
                                (dialog, which) -> {
                                    //wait device reboot
                                    showLoading(getString(R.string.msg_wait_device_reboot), null, false);
                                    // After the user confirms, seven seconds are given for the
                                    // reboot before deviceRebootRunnable brings back the first
                                    // step.
                                    handler.removeCallbacks(deviceRebootRunnable);
                                    handler.postDelayed(deviceRebootRunnable, 1000 * 7);
                                    dialog.dismiss();
                                },
                                null);
                    } else {
                        // Clearing both flags lets onResume or a connectivity change start
                        // checking the device again.
                        isCheckingWifi = false;
                        isUpdatingFirmware = false;
                        showMsgDialog(
                                getString(R.string.dialog_title_fw_update_fail),
                                getString(R.string.dialog_msg_fw_update_fail),
                                (dialog, which) -> {
                                    dialog.dismiss();
                                },
                                null);
                    }
                    {
                        // Logged for both outcomes, using the flag just set above.
                        MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress LocalOTA", "Firmware Update ,Device ClientId:" + clientId + ",Firmware Update was success = " + isFwUpdateSuccess);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Ends the reboot wait: clears the checking and updating flags and returns to the initial
     * fragment, which resets currentStep to 1.
     */
    Runnable deviceRebootRunnable = () -> {
        isCheckingWifi = false;
        dismissLoading();
        isUpdatingFirmware = false;
        transactToInitialAddDevice();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Created before anything can add to it; checkCloudForClientId adds the cloud shadow
        // request here.
        mCompositeDisposable = new CompositeDisposable();
        setContentView(R.layout.activity_add_device);
        backButton = findViewById(R.id.add_back_button);
        backButton.setOnClickListener(this);
        // Starts on step one by placing the initial fragment in the container.
        currentStep = 1;

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.replace(R.id.add_mainframe_layout, InitialAddDeviceFragment.newInstance());
        ft.commit();

        Log.d("AddDeviceActivity:", "Current Offset " + MyTimeUtils.getUserSetTimeZone());
        // When the provider is not valid, user info is fetched again and the provider status is
        // set to true or false from the outcome.
        if (WacUserManager.getInstance().isProviderValid()) {
            Log.d(TAG, "fedId issue : did not need update fedId");
        } else {
            Log.d(TAG, "fedId issue : need to update fedId and start update");
            WacUserManager.getInstance().checkUserInfo(this, new Consumer<String>() {
                @Override
                public void accept(String fedId) throws Exception {
                    Log.d(TAG, "fedId issue : update fedId over and initData");
                    WacUserManager.getInstance().setProviderStatus(true);
                }
            }, throwable -> {
                WacUserManager.getInstance().setProviderStatus(false);
            });
        }


        // Observed for this activity's lifecycle; each report of a connected network starts a
        // device check unless one is already running.
        new ConnectionStateMonitor(MyApplication.getContext(), true).observe(this,
                new Observer<NetworkInfo>() {
                    @Override
                    public void onChanged(NetworkInfo networkInfo) {
                        if(isCheckingWifi){
                            return;
                        }
                        if (networkInfo != null && networkInfo.isConnected()) {
                            Log.d(TAG, "connectionStateMonitor checkWifiAndSearchNet onChanged: networkInfo was connected");
                            checkWifiAndSearchNet();
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (handler == null)
            handler = new Handler(Looper.getMainLooper());
        // Starts a fresh device check on each resume unless isCheckingWifi is set, including the
        // first resume after onCreate.
        if (!isCheckingWifi) {
            Log.d(TAG, "onResume: checkWifiAndSearchNet");
            checkWifiAndSearchNet();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Cancels any scheduled check and asks the device right away.
     */
    private void checkWifiAndSearchNet() {
        Log.d(TAG, "checkWifiAndSearchNet ");
        handler.removeCallbacks(checkAPRunnable);
        getDeviceInfoForAP();
    }

    /**
     * Sets the flag before the request, so the observer and onResume stay quiet until something
     * clears it.
     */
    private synchronized void getDeviceInfoForAP() {
        isCheckingWifi = true;
        NetworkCenter.getInitialDeviceInfo(mDeviceShadowCompletion);
    }

    /**
     * Validates the device's reply and decides between a firmware upgrade and the network step;
     * any exception, including a parse failure in the version helpers, is caught and leaves the
     * screen unchanged.
     */
    private void getDeviceInitInfo(JSONObject jsonObject) {
        try {
            if (!isFinishing()) {
                retryReadInitialCount = 0;
                // The reply needs a firmwareVersion with at least three dot-separated parts and
                // non-empty clientId and mac; for example "1.2" splits into two parts and goes
                // straight to the network step.
                if (TextUtils.isEmpty(jsonObject.optString("firmwareVersion")) || jsonObject.optString("firmwareVersion").split("\\.").length < 3
                        || TextUtils.isEmpty(jsonObject.optString("clientId")) || TextUtils.isEmpty(jsonObject.optString("mac"))) {
                    transitionToNetworkSearch();
                    return;
                }
                // currentChip and clientId set here are later used by discovery, registration and
                // the cloud lookup.
                currentChip = ShadowUtils.getCurrentChip(jsonObject.optString("mac"));
                clientId = jsonObject.optString("clientId");
                final String localFW = jsonObject.optString("firmwareVersion");
                String[] localFWs = localFW.split("\\.");
                String localType = FwUtils.getFwType(localFW);
                // The cloud version is looked up from the local parts; an update is offered only
                // when it also has exactly three parts, the type is accepted by
                // FwUtils.isFileByFwType, isNeedUpdate is true, and the cloud version is newer.
                String cloudFW = OTACheckManager.getInstance().getCloudLatestFwVersion(localFWs);
                String[] cloudFWs = cloudFW.split("\\.");
                boolean isFileByFwType = FwUtils.isFileByFwType(localType);
                // Because && short-circuits, isNeedUpdate, and with it mIsG3FW, is only evaluated
                // when the first two checks pass; otherwise mIsG3FW keeps its earlier value.
                if (cloudFWs.length == 3 && isFileByFwType && isNeedUpdate(localFWs)) {
                    if (isNeedOTAFromVer(localFWs, cloudFWs)) {
                        // The dialog has only an OK button, so the user either updates or leaves
                        // the screen.
                        showNonCancelOutsideDialog(getString(R.string.firmware_update),
                                getString(R.string.dialog_msg_fw_update),
                                (dialog, which) -> {
                                    showLoading(getString(R.string.msg_updating_fw), null, false);
                                    // Set before the upload starts so device-info replies that
                                    // arrive during it cannot move the screen on.
                                    isUpdatingFirmware = true;
                                    processLocalOTA(localType);
                                    dialog.dismiss();
                                }, null, "OK", "");
                    } else {
                        transitionToNetworkSearch();
                    }
                } else {
                    transitionToNetworkSearch();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels a running upload before starting a new one, then sends the file for this firmware
     * type to DEFAULT_IP.
     */
    private void processLocalOTA(String fwType) {
        if (mUploadTask != null && !mUploadTask.isCancelled()) {
            mUploadTask.cancel(true);
            mUploadTask = null;
        }

        mUploadTask = new UploadTask(mUploadTaskCompletion, null);
        Log.d(TAG, "processLocalOTA: filePathName =" + FwUtils.getFilePathName(fwType) + ",ip=" + ipString);
        mUploadTask.execute(FwUtils.getFilePathName(fwType), DEFAULT_IP);
    }

    /**
     * Compares versions part by part: the first part, then the second, then the first four
     * characters of the third. For example, local 02.01.0003 against cloud 02.01.0010 gives 3
     * versus 10 in the last part, so it returns true. The third parts must have at least four
     * numeric leading characters, or substring or parseInt throws.
     */
    private boolean isNeedOTAFromVer(String[] lstrLocalFwRevisions, String[] lstrFwRevisions) {
        Log.d(TAG, "getInitialDevice local Info: clientId=" + clientId + ",firmware[0]=" + lstrLocalFwRevisions[0] + ",firmware[1]=" + lstrLocalFwRevisions[1] + ",firmware[2]=" + lstrLocalFwRevisions[2]);
        Log.d(TAG, "cloud FW:" + version);
        int ni = Integer.parseInt(lstrLocalFwRevisions[0]);
        int li = Integer.parseInt(lstrLocalFwRevisions[1]);
        int pi = Integer.parseInt(lstrLocalFwRevisions[2].substring(0, 4));
        int ni1 = Integer.parseInt(lstrFwRevisions[0]);
        int li1 = Integer.parseInt(lstrFwRevisions[1]);
        int pi1 = Integer.parseInt(lstrFwRevisions[2].substring(0, 4));

        return ni1 > ni || (ni1 == ni && li1 > li) || (ni1 == ni && li1 == li && pi1 > pi);
    }

    /**
     * Decides whether updates are offered: if more than 21,600,000 ms (six hours) have passed
     * since "LastCloseTime", it first stores true under "FirmwareUpdateIsOpen", then returns that
     * stored value. The exception is firmware whose first part is "02" and third part exactly
     * "0003", which always returns true.
     */
    private boolean isNeedUpdate(String[] lstrLocalFwRevisions) {
        long lastClosetime = PrefUtils.readLong("LastCloseTime");
        long currentClickSP = System.currentTimeMillis();
        long timeSpace = currentClickSP - lastClosetime;
        boolean firmwareUpdateisOpen;
        if (timeSpace > 1000 * 60 * 60 * 6) {
            PrefUtils.writeBoolean("FirmwareUpdateIsOpen", true);
        }
        firmwareUpdateisOpen = PrefUtils.readBoolean("FirmwareUpdateIsOpen");
        Log.d("AddDeviceActivity", "firmwareUpdateisOpen=" + firmwareUpdateisOpen);
        mIsG3FW = "02".equalsIgnoreCase(lstrLocalFwRevisions[0]);
        if (mIsG3FW && "0003".equalsIgnoreCase(lstrLocalFwRevisions[2])) {
            return true;
        } else
            return firmwareUpdateisOpen;
    }

    /**
     * Returns to step one; commitAllowingStateLoss lets this run from a delayed runnable after
     * state is saved, and executePendingTransactions applies it at once. An IllegalStateException
     * is ignored and the current fragment stays.
     */
    public void transactToInitialAddDevice() {
        currentStep = 1;
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();

        InitialAddDeviceFragment initialAddDeviceFragment = InitialAddDeviceFragment.newInstance();
        ft.replace(R.id.add_mainframe_layout, initialAddDeviceFragment);
        try {
            ft.commitAllowingStateLoss();
            manager.executePendingTransactions();
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Shows step three with mIsG3FW; it does not change currentStep, and it handles commit errors
     * the same way as transactToInitialAddDevice.
     */
    public void transitionToNetworkSearch() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        AddDeviceStepThree fragment = AddDeviceStepThree.newInstance(mIsG3FW);
        ft.replace(R.id.add_mainframe_layout, fragment);
        try {
            ft.commitAllowingStateLoss();
            manager.executePendingTransactions();
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public void onClick(View view) {

        // The back button closes the activity at any step; onDestroy then stops the pending work.
        if (view == backButton) {
            // User clicked cancel.
            Log.d("AddDeviceActivity:", "Did Click Back Button");
            finish();
        }
    }

    /**
     * Stores the network name and password for registration and shows step four; it uses commit(),
     * so it must be called while the activity's state is not saved.
     */
    public void didFillOutNetworkInformation(String name, String pass) {
        currentStep = 4;
        theNetworkName = name;
        theNetworkPassword = pass;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        AddDeviceStepFour addDeviceStepFour = new AddDeviceStepFour();
        ft.replace(R.id.add_mainframe_layout, addDeviceStepFour);
        ft.commit();
    }

    /**
     * Registration needs a fedId, an email and the clientId read in getDeviceInitInfo; if any is
     * missing, the failure is logged with the password masked and the user may close the screen or
     * stay.
     */
    public void didFillOutDeviceName(String name) {
        theDeviceName = name;
        if (WacUserManager.getInstance().getFedId() != null && WacUserManager.getInstance().getEmail() != null && !TextUtils.isEmpty(clientId)) {
            {
                MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress AddDeviceStepFour", "Provisioning device with name " + theDeviceName + " to network");
            }
            showLoading("Add Device", "Provisioning device to network.\nPlease wait.", false);
            sendDataToFanForRegistration();
        } else {
            Log.d("AddDeviceActivity:", " Tried to register device but failed with info:");
            Log.d("AddDeviceActivity:", " FedId: " + WacUserManager.getInstance().getFedId() +
                    " Email: " + WacUserManager.getInstance().getEmail() +
                    " Name: " + theDeviceName +
                    " SSID: " + theNetworkName +
                    " Password: ***" +
                    " TimeZone: " + MyTimeUtils.getUserSetTimeZone());
            {
                MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress AddDeviceStepFour", "Tried to register device but failed with info: FedId: " + WacUserManager.getInstance().getFedId() +
                        " Email: " + WacUserManager.getInstance().getEmail() +
                        " Name: " + theDeviceName +
                        " SSID: " + theNetworkName +
                        " Password: ***" +
                        " TimeZone: " + MyTimeUtils.getUserSetTimeZone());
            }
            // The positive button closes the activity; the negative one only closes the dialog.
            showMsgDialog(getString(R.string.title_error_regist_device),
                    getString(R.string.msg_try_add_device_again),
                    (dialog, which) -> {
                        dialog.dismiss();
                        finish();
                    },
                    (dialog, which) -> {
                        dialog.dismiss();
                    });
        }

    }

    /**
     * Stops local discovery, tells the main screen through a local broadcast to refresh, and shows
     * step five with clientId as an argument.
     */
    public void moveOnToStepFiveWithDevice() {
        NsdDevicesManager.INSTANCE.stopDiscovery();
        Intent mainWindowRefresh = new Intent("com.LANROBEX.PlayStore.ModernForms.DeviceHasBeenUpdated");
        LocalBroadcastManager.getInstance(this).sendBroadcast(mainWindowRefresh);

        Log.d("AddDeviceActivity:", "Did Click Next or Skip Button");
        currentStep = 5;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        stepFive = AddDeviceStepFive.newInstance();
        Bundle bundle = new Bundle();
        bundle.putString("clientId", clientId);
        stepFive.setArguments(bundle);
        ft.replace(R.id.add_mainframe_layout, stepFive);
        ft.commitAllowingStateLoss();
    }

    /**
     * Sends the same refresh broadcast as moveOnToStepFiveWithDevice, then closes the activity.
     */
    public void didClickNextOrSkip() {
        Intent mainWindowRefresh = new Intent("com.LANROBEX.PlayStore.ModernForms.DeviceHasBeenUpdated");
        LocalBroadcastManager.getInstance(this).sendBroadcast(mainWindowRefresh);
        Log.d("AddDeviceActivity:", "Did Click Next or Skip Button");
        Log.d("AddDeviceActivity:", "Calling Device Refresh and finishing Activity");
        finish();
    }

    /**
     * Builds the registration JSON from the user, device name, network and time zone, and sends it
     * to the device; a JSONException while building shows an error and sends nothing.
     */
    public void sendDataToFanForRegistration() {
        JSONObject send = new JSONObject();
        try {
            send.put("federatedIdentity", WacUserManager.getInstance().getFedId());
            send.put("owner", WacUserManager.getInstance().getEmail());
            send.put("deviceName", theDeviceName);
            send.put("SSID", theNetworkName);
            send.put("PASSWORD", theNetworkPassword);
            send.put("DHCP", true);
            send.put("timezone", MyTimeUtils.getUserSetTimeZone());
            Log.d(TAG, "sendDataToFanForRegistration: federatedIdentity=" + WacUserManager.getInstance().getFedId());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("AddDeviceActivity:", " Tried to register device but failed with info:");
            Log.d("AddDeviceActivity:", " FedId: " + WacUserManager.getInstance().getFedId() +
                    " Email: " + WacUserManager.getInstance().getEmail() +
                    " Name: " + theDeviceName +
                    " SSID: " + theNetworkName +
                    " Password: ***" +
                    " TimeZone: " + MyTimeUtils.getUserSetTimeZone());
            showMsgDialog(
                    getString(R.string.alter_dialog_title),
                    "There was an error retrieving networks.\nPlease try again later.",
                    (dialog, which) -> {
                        dialog.dismiss();
                    }, null);
            return;
        }

        // Cancels an earlier registration request so its callbacks cannot run alongside the new
        // one.
        if (disposableRegister != null && !disposableRegister.isDisposed()) {
            disposableRegister.dispose();
        }
        // The logged copy of the request hides the Wi-Fi password
        String requestMsg;
        // Parsing send's text gives a separate object, so masking the password here leaves the
        // real value in send.
        try {
            requestMsg = "request:" + new JSONObject(send.toString()).put("PASSWORD", "***");
        } catch (JSONException e) {
            requestMsg = "request:";
        }
        MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress requestToRegisterFan", requestMsg);
        // 200 starts the network search, 401 asks for the Wi-Fi password again and resends, 400
        // gets its own message, and any other code shows a generic message with the code.
        disposableRegister = NetworkManager.getInstance().requestToRegisterFan(send, result -> {
            String responseMsg = ("response code: " + result);
            {
                MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress requestToRegisterFan", responseMsg);
            }
            if (!isFinishing()) {
                dismissLoading();
                if (result == 200) {
                    startSearchingNetwork();
                } else if (result == 401) {
                    showEditNewPwdDialog();
                } else {
                    String errorMsg = "Network configuration failed, error code: " + result.toString() + ", please try again or contact customer service.";
                    if (result == 400) {
                        errorMsg = "Received data format error.";
                    }
                    showMsgDialog(
                            getString(R.string.alter_dialog_title),
                            errorMsg,
                            (dialog, which) -> dialog.dismiss(),
                            (dialog, which) -> dialog.cancel());
                }
            }
        }, error -> {
            // A failure whose message contains "Failed to connect to /" followed by DEFAULT_IP is
            // handled like a 200 reply and continues to the network search; any other error
            // message, or a default text when the message is empty, is shown.
            String responseError = "response error: " + error.getMessage();
            {
                MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress requestToRegisterFan", responseError);
            }
            if (!isFinishing()) {
                dismissLoading();
                String errorMsg = TextUtils.isEmpty(error.getMessage()) ? "Error: Send Data To Fan For Registration." : error.getMessage();
                LogUtil.d("requestToRegisterFan errorMsg = " + errorMsg);
                if (errorMsg.contains("Failed to connect to /" + DEFAULT_IP)) {
                    startSearchingNetwork();
                } else {
                    showMsgDialog(
                            getString(R.string.alter_dialog_title),
                            errorMsg,
                            (dialog, which) -> dialog.dismiss(),
                            (dialog, which) -> dialog.cancel());
                }
            }
        });
    }

    /**
     * Non-cancelable prompt for a new Wi-Fi password: OK stores the trimmed text and resends the
     * registration, Cancel closes the activity.
     */
    private void showEditNewPwdDialog() {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Password Error");
            builder.setMessage("Please enter Wi-Fi password for '" + theNetworkName + "'");
            builder.setCancelable(false);
            EditText ed = new EditText(this);
            ed.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            ed.setPadding(35, 40, 0, 30);
            ed.setHint("Password");
            builder.setView(ed);
            builder.setPositiveButton("OK", (dialog, which) -> {
                dialog.dismiss();
                showLoading("Add Device", "Provisioning device to network.\nPlease wait.", false);
                theNetworkPassword = ed.getText().toString().trim();
                sendDataToFanForRegistration();
            });
            builder.setNegativeButton("Cancel", (dialog, which) -> {
                dialog.cancel();
                finish();
            });
            AlertDialog alert = builder.show();
            alert.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Disconnects the phone's current Wi-Fi, resets the counters and flags so results from an
     * earlier round do not carry over, schedules the first poll twelve seconds out, and starts
     * local discovery and the cloud lookup.
     */
    public void startSearchingNetwork() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(MyApplication.getContext().WIFI_SERVICE);
        wifiManager.disconnect();

        showLoading("Wait to Join Wi-Fi Network", "Wait for your Android device to join Wi-Fi network\n\"" + theNetworkName + "\"", false);

        tries = 0;
        lambdaTries = 0;
        ipString = "";
        canLocalControl = false;
        canRemoteControl = false;
        // Removing first keeps a single poll chain even when the retry dialog calls this again.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, interval);
        checkOnLocalNetwork(currentChip);
        checkCloudForClientId(clientId);
    }

    /**
     * The argument is compared with clientId and is always given clientId in this class; an
     * existing record supplies its bucket and object keys so they are kept. The device, controller
     * and shadow are written in one transaction, which is only begun if none is open, and the
     * Realm instance is closed afterwards.
     */
    public void addLocalDeviceToRealm(String displayName) {
        Realm realm = Realm.getDefaultInstance();
        DeviceObject existingDevice = realm.where(DeviceObject.class).equalTo("clientId", displayName).findFirst();
        DeviceObject newDevice;
        if (existingDevice != null) {
            newDevice = new DeviceObject(
                    displayName,
                    theDeviceName,
                    WacUserManager.getInstance().getEmail(),
                    true,
                    WacUserManager.getInstance().getFedId(),
                    false,
                    existingDevice.realmGet$bucketKey(),
                    existingDevice.realmGet$objectKey());
        } else {
            newDevice = new DeviceObject(
                    displayName,
                    theDeviceName,
                    WacUserManager.getInstance().getEmail(),
                    true,
                    WacUserManager.getInstance().getFedId(),
                    false,
                    null,
                    null);
        }


        ControllerObject controllerObject = new ControllerObject(newDevice.realmGet$clientId(), newDevice, null, true);
        if (!realm.isInTransaction()) {
            realm.beginTransaction();
        }
        DeviceShadow newShadow = new DeviceShadow();
        newShadow.setClientId(displayName);
        // The local IP is set only when discovery or the cloud shadow has supplied one.
        if (!TextUtils.isEmpty(ipString)) {
            controllerObject.setLocalIP(ipString);
            newShadow.setLocalIP(ipString);
        }
        realm.copyToRealmOrUpdate(newDevice);
        realm.copyToRealmOrUpdate(controllerObject);
        realm.copyToRealmOrUpdate(newShadow);
        realm.commitTransaction();
        realm.close();
        Log.d(TAG, "run: save local in over");

    }

    /**
     * Once NetworkCenter.getDevices reports back, scans every stored DeviceObject for a
     * case-insensitive clientId match; a match sets canRemoteControl and also requests the cloud
     * shadow, whose non-empty localIP sets canLocalControl.
     */
    public void checkCloudForClientId(String clientId) {
        if (TextUtils.isEmpty(clientId)) {
            return;
        }
        NetworkCenter.getDevices(v -> {
            try {
                if (!isFinishing()) {
                    Realm realm = Realm.getDefaultInstance();
                    List<DeviceObject> devices = realm.where(DeviceObject.class).findAll();
                    // The results are copied into an ArrayList, and each device is copied out of
                    // Realm before it is read.
                    devices = new ArrayList<>(devices);
                    for (DeviceObject device : devices) {
                        if (device != null) {
                            DeviceObject itemDevice = realm.copyFromRealm(device);
                            if (clientId.equalsIgnoreCase(itemDevice.realmGet$clientId())) {
                                Log.d("AddDeviceActivity:", " The Device was found in the cloud!!!!!!");
                                // The disposable holder is null after onDestroy, and then the
                                // shadow request is skipped.
                                if (mCompositeDisposable != null) {
                                    mCompositeDisposable.add(
                                            NetworkManager.getInstance().getShadowCloud(clientId, new Consumer<DeviceShadow>() {
                                                        @Override
                                                        public void accept(DeviceShadow deviceShadow) throws Exception {
                                                            ipString = deviceShadow.realmGet$localIP();
                                                            Log.d(TAG, "accept: getShadowCloud, cloud ip =" + ipString);
                                                            if (!TextUtils.isEmpty(ipString)) {
                                                                canLocalControl = true;
                                                            }
                                                        }
                                                    }
                                                    , new Consumer<Throwable>() {
                                                        @Override
                                                        public void accept(Throwable throwable) throws Exception {

                                                        }
                                                    })
                                    );
                                }
                                canRemoteControl = true;
                                {
                                    MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress checkCloudForClientId", "The Device was found in the cloud,addDevice success");
                                }
                                realm.close();
                                // A match ends this lookup chain; no further lookup is scheduled.
                                return;
                            }
                        }
                    }
                    realm.close();
                    // Once step five is shown, the cloud lookup is no longer needed.
                    if (currentStep == 5) {
                        return;
                    }
                    // Retries every ten seconds: a call made with lambdaTries 0 through 59
                    // schedules another, and the call made with lambdaTries 60 gives up, which
                    // makes 61 lookups in all before somethingWentWrong.
                    if (lambdaTries < 60) {
                        lambdaTries++;
                        canRemoteControl = false;
                        String response = "The Device was not found in the cloud, check cloud again, with times =" + lambdaTries;
                        {
                            MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress checkCloudForClientId", response);
                        }
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkCloudForClientId(clientId);
                            }
                        }, cloudInterval);
                    } else {
                        String response = "The Device was not found in the cloud finally, check cloud over, with times =" + lambdaTries;
                        {
                            MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress checkCloudForClientId", response);
                        }
                        somethingWentWrong();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        });

    }

    /**
     * Polls the shared flags every twelve seconds: local control wins and saves the device again,
     * remote control moves on directly. Otherwise it counts a miss; the run made when tries is 61
     * stops (the 62nd run, about 744 s in) and calls failedToFindDevice.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (canLocalControl) {
                dismissLoading();
                Log.d(TAG, "run: save local in runnable");
                addLocalDeviceToRealm(clientId);
                moveOnToStepFiveWithDevice();
            } else if (canRemoteControl) {
                dismissLoading();
                moveOnToStepFiveWithDevice();
            } else {
                Log.d("AddDeviceActivity", "runnable check not local and cloud, start check agein");
                if (tries > 60) {
                    Log.d("AddDeviceActivity", "runnable Tried too many times have arrived ->61 stopping now....");
                    {
                        MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress", "Checking The Device was not found in the cloud and local finally, over with times =" + 60);
                    }
                    // Stops the static discovery and releases the shared multicast lock before
                    // reporting the failure.
                    if (discoverySubscription != null && !discoverySubscription.isUnsubscribed()) {
                        discoverySubscription.unsubscribe();
                        if (MainActivity.multicastLock != null) {
                            MainActivity.multicastLock.release();
                            MainActivity.multicastLock = null;
                        }
                        discoverySubscription = null;
                    }
                    failedToFindDevice();
                    return;
                } else {
                    tries++;
                    Log.d("AddDeviceActivity", "runnable Trying again attempt " + (tries + 1));
                    String msg = "Checking The Device was not found in the cloud and local, Trying again with times =" + tries;
                    {
                        MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress", msg);
                    }
                }
                // Removing before posting keeps exactly one poll pending.
                handler.removeCallbacks(runnable);
                handler.postDelayed(runnable, interval);
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    /**
     * Called when the poll runs out: stops discovery and offers "try again", which restarts
     * startSearchingNetwork, or "start over", which closes the activity.
     */
    public void failedToFindDevice() {
        NsdDevicesManager.INSTANCE.stopDiscovery();
        dismissLoading();
        Log.d("AddDeviceActivity:", " Device was never found on the network...");
        {
            MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress failedToFindDevice local", "Could never bonjour the local device,addDevices fail");
        }
        if (!isFinishing()) {
            showCheckAgainDialog(getString(R.string.alter_dialog_title),
                    String.format("Fan %s cannot be found either locally or from the cloud. Please go to your phone Wi-Fi settings and confirm that your phone is at SSID %s and try again.", clientId, theNetworkName),
                    (dialog, which) -> {
                        dialog.dismiss();
                        startSearchingNetwork();
                    }, (dialog, which) -> {
                        dialog.dismiss();
                        finish();
                    });
        }
    }

    /**
     * Called when the cloud lookup runs out; it offers the same two choices as failedToFindDevice.
     */
    public void somethingWentWrong() {
        dismissLoading();
        Log.d("AddDeviceActivity:", " Could never get the shadow from the local device or never found the device in the cloud.");
        {
            MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress somethingWentWrong", "Could never get the device in the cloud,addDevices fail");
        }
        if (!isFinishing()) {
            showCheckAgainDialog(getString(R.string.alter_dialog_title),
                    String.format("Fan %s cannot be found either locally or from the cloud. Please go to your phone Wi-Fi settings and confirm that your phone is at SSID %s and try again.", clientId, theNetworkName),
                    (dialog, which) -> {
                        dialog.dismiss();
                        startSearchingNetwork();
                    }, (dialog, which) -> {
                        dialog.dismiss();
                        finish();
                    });
        }
    }

    /**
     * Any earlier dialog is dismissed first, so when both the poll and the cloud lookup fail only
     * one dialog stays on screen.
     */
    private void showCheckAgainDialog(String title, String message, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
        dismissCheckAgainDialog();
        this.mCheckAgainDialog = MsgDialogFragment.newInstance(title, message,
                false,
                false, getString(R.string.try_again), getString(R.string.start_over));
        mCheckAgainDialog.setOkClickListener(ok);
        mCheckAgainDialog.setCancelClickListener(cancel);
        mCheckAgainDialog.show(getSupportFragmentManager(), TAG_CHECK_AGAIN_DIALOG);
    }

    /**
     * Dismisses only if the fragment is attached, allowing state loss, and always clears the
     * field.
     */
    public void dismissCheckAgainDialog() {
        if (mCheckAgainDialog != null && mCheckAgainDialog.isAdded()) {
            mCheckAgainDialog.dismissAllowingStateLoss();
        }
        mCheckAgainDialog = null;
    }

    /**
     * The argument is not used; discovery always runs against the currentChip field.
     */
    public void checkOnLocalNetwork(String chip) {
        startNewBonjor(currentChip);
    }

    private void startNewBonjor(String currentChip) {
        // Browses the given service type; a device counts as found when currentChip contains its
        // last six MAC characters and its IP differs from DEFAULT_IP, and then discovery stops,
        // ipString and canLocalControl are set, and the device is saved.
        NsdDevicesManager.INSTANCE.discoverServices("_easylink._tcp.", new NsdDevicesManager.OnSearchDevicesListener() {
            @Override
            public void onUpdateDevices(Collection<NsdDevicesManager.DeviceInfo> list) {
                if (list.size() > 0) {
                    for (NsdDevicesManager.DeviceInfo deviceInfo : list) {
                        String macStr = deviceInfo.getLastSixMac();
                        if (currentChip.contains(macStr) && !DEFAULT_IP.equals(deviceInfo.getIp())) {
                            String ip = deviceInfo.getIp();
                            {
                                MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress checkOnLocalNetwork", "Found a Match on local network for " + currentChip + ", ip = " + deviceInfo.getIp());
                            }
                            LogUtil.d("Found a Match on local network for " + currentChip + ", ip = " + deviceInfo.getIp());
                            NsdDevicesManager.INSTANCE.stopDiscovery();

                            AddDeviceActivity.this.ipString = ip;
                            AddDeviceActivity.this.canLocalControl = true;

                            Log.d(TAG, "run: save local in bonjour");
                            addLocalDeviceToRealm(clientId);

                        }
                    }
                }

            }

            // Timeouts and errors are ignored here; the poll runnable still ends the search after
            // its attempt limit.
            @Override
            public void onTimeout() {
            }

            @Override
            public void onError(Throwable t) {
            }
        });
    }

    /**
     * Replaces any earlier static discovery and its multicast lock, acquires a new
     * reference-counted lock, and subscribes to discovery of the same service type as
     * startNewBonjor.
     */
    private void startBonjorDevice(String finalChip) {
        if (discoverySubscription != null && !discoverySubscription.isUnsubscribed()) {
            discoverySubscription.unsubscribe();
            if (MainActivity.multicastLock != null) {
                MainActivity.multicastLock.release();
                MainActivity.multicastLock = null;
            }
            discoverySubscription = null;
        }

        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(MyApplication.getContext().WIFI_SERVICE);
        MainActivity.multicastLock = wifi.createMulticastLock("multicastLock");
        MainActivity.multicastLock.setReferenceCounted(true);
        MainActivity.multicastLock.acquire();

        {
            MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress checkOnLocalNetwork", "start bonjour finalChip mac = " + finalChip);
        }
        LogUtil.d("start bonjour finalChip mac = " + finalChip);
        discoverySubscription = ZeRXconf.startDiscovery(MyApplication.getContext(), "_easylink._tcp.").subscribe(
                networkServiceDiscoveryInfo -> {
                    Log.d(TAG, "bonjour back networkServiceDiscoveryInfo = " + new Gson().toJson(networkServiceDiscoveryInfo));
                    {
                        MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress checkOnLocalNetwork", "bonjour callback networkServiceDiscoveryInfo = " + new Gson().toJson(networkServiceDiscoveryInfo));
                    }
                    // The service name must have at least six characters because its last six are
                    // taken as the MAC suffix to compare with finalChip.
                    if (networkServiceDiscoveryInfo != null && !TextUtils.isEmpty(networkServiceDiscoveryInfo.getServiceName()) && networkServiceDiscoveryInfo.getServiceName().length() >= 6) {
                        Log.d("AddDeviceActivity", networkServiceDiscoveryInfo.toString() + ",networkServiceDiscoveryInfo.getServiceName()=" + networkServiceDiscoveryInfo.getServiceName());
                        String macStr = networkServiceDiscoveryInfo.getServiceName().substring(networkServiceDiscoveryInfo.getServiceName().length() - 6);
                        // InetAddress.toString can put a "/" in front of the address text, so
                        // every slash is removed before comparing with DEFAULT_IP.
                        String ip = networkServiceDiscoveryInfo.getAddress().toString().replace("/", "");
                        Log.d("AddDeviceActivity", "ClientMac: " + finalChip + " MAC: " + macStr + ",ip=" + ip);

                        if (finalChip.contains(macStr) && !DEFAULT_IP.equals(ip)) {
                            Log.d("AddDeviceActivity", "local Found a Match!!!");
                            {
                                MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress checkOnLocalNetwork", "Found a Match on local network, ip = " + ip);
                            }
                            Log.d(TAG, "call: bonjour target ip =" + ip);
                            ipString = ip;
                            canLocalControl = true;

                            Log.d(TAG, "run: save local in bonjour");
                            addLocalDeviceToRealm(clientId);
                            // A match ends the subscription and releases the lock so later
                            // callbacks cannot save the device again.
                            discoverySubscription.unsubscribe();
                            if (MainActivity.multicastLock != null) {
                                MainActivity.multicastLock.release();
                                MainActivity.multicastLock = null;
                            }
                            discoverySubscription = null;

                        } else {
                            {
                                MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress checkOnLocalNetwork", "Not a Match on local network,device can not be local controlled");
                            }
                            Log.d("AddDeviceActivity", "Not a Match -_-");
                        }
                    }
                }, throwable -> {
                    {
                        MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "AddDevices progress checkOnLocalNetwork", "bonjour callback throwable =" + throwable.getMessage());
                    }
                    Log.d("AddDeviceActivity", "bonjour callback throwable =" + throwable.getMessage());
                    // On a discovery error the lock and subscription are released, and the search
                    // falls back to checkOnLocalNetwork.
                    if (MainActivity.multicastLock != null) {
                        MainActivity.multicastLock.release();
                        MainActivity.multicastLock = null;
                    }
                    discoverySubscription.unsubscribe();
                    discoverySubscription = null;
                    checkOnLocalNetwork(currentChip);
                }
        );


    }

    /**
     * Stops every source of callbacks: discovery, the upload task, queued Rx work and all handler
     * messages, then releases the static discovery and its multicast lock and dismisses the retry
     * dialog.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        NsdDevicesManager.INSTANCE.stopDiscovery();
        // Clearing these fields does not affect callbacks that were already passed to a running
        // task or request.
        mUploadTaskCompletion = null;
        mDeviceShadowCompletion = null;
        if (mUploadTask != null && !mUploadTask.isCancelled()) {
            mUploadTask.cancel(true);
            mUploadTask = null;
        }
        if (mCompositeDisposable != null) {
            mCompositeDisposable.clear();
            mCompositeDisposable = null;
        }
        handler.removeCallbacks(deviceRebootRunnable);
        handler.removeCallbacks(runnable);
        handler.removeCallbacks(checkAPRunnable);
        // Also drops the delayed cloud lookups, which are posted as anonymous runnables that
        // cannot be removed one by one.
        handler.removeCallbacksAndMessages(null);
        if (discoverySubscription != null && !discoverySubscription.isUnsubscribed()) {
            discoverySubscription.unsubscribe();
            if (MainActivity.multicastLock != null) {
                MainActivity.multicastLock.release();
                MainActivity.multicastLock = null;
            }
            discoverySubscription = null;
        }
        dismissCheckAgainDialog();
    }

    private void initData() {
    }
}
