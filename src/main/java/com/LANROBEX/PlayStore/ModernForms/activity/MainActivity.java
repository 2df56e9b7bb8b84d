package com.LANROBEX.PlayStore.ModernForms.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.LANROBEX.PlayStore.ModernForms.DownloadTask;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.GetLatestFWResponse;
import com.LANROBEX.PlayStore.ModernForms.LevelSlider;
import com.LANROBEX.PlayStore.ModernForms.NetworkCenter;
import com.LANROBEX.PlayStore.ModernForms.Objects.ControllerObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.GroupObject;
import com.LANROBEX.PlayStore.ModernForms.PowerSlider;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.ShadowManager;
import com.LANROBEX.PlayStore.ModernForms.UploadTask;
import com.LANROBEX.PlayStore.ModernForms.fragment.DeviceInfoFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.EditGroupFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.GroupInfoFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.RateDialogFragment;
import com.LANROBEX.PlayStore.ModernForms.manager.DLoadReFwManager;
import com.LANROBEX.PlayStore.ModernForms.manager.WacUserManager;
import com.LANROBEX.PlayStore.ModernForms.service.IService;
import com.LANROBEX.PlayStore.ModernForms.utils.PrefUtils;
import com.LANROBEX.PlayStore.ModernForms.utils.ShadowUtils;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import io.reactivex.disposables.CompositeDisposable;
import io.realm.RealmList;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity   {
    public static final String URL_BUY_UVC = "https://www.fans.example/locator/";
    private static final String TAG = "MainActivity";
    private static final int REQCODE_WEBVIEW_BUY = 11;
    /**
     * 1000 * 60 * 15 = 900000 ms, i.e. fifteen minutes.
     */
    private static final long DELAY_CHECK_GOOGLE_VER = 1000 * 60 * 15;
    public static WifiManager.MulticastLock multicastLock;

    Button thermostatButton;
    Button settingsButton;
    Button groupButton;
    Button controllerButton;
    Button scheduleButton;
    Button usersButton;
    ImageButton powerButton;
    ImageButton sleepButton;
    Button awayModeButton;
    ImageView awayModeIcon;
    TextView awayModeLabel;
    Button signOutButton;
    RecyclerView deviceRecycler;
    Button addDevice;

    //Controller
    TextView currentDevice;
    ImageView cloudConnectionImageView;
    ImageView localConnectionImageView;
    FrameLayout fullScreenFrame;
    FrameLayout secondaryFrame;
    TextView powerText;
    TextView levelText;
    LevelSlider levelSlider;
    PowerSlider powerSlider;
    ImageView lightBulbIcon;
    ImageView fanIcon;
    ImageView fanDirection;
    ImageView fanSwitch;
    Button deviceSettingsButton;
    TextView sleepTimerTextView;
    Button faqButton;
    private TextView mTv_natural_wind;
    private ImageView mNatural_wind;
    private TextView mTv_away_mode;
    private ImageView mIv_away_mode;


    int currentFullScreen;
    int currentExtra;

    List<ControllerObject> allControllerObjects;

    int power;
    int level;
    private boolean isOnResume;
    private boolean isNature;
    private CompositeDisposable mCompositeDisposable;

    private DownloadTask mDownloadG2FwTask;
    private DownloadTask mDownloadG3FwTask;

    private String mCurrentOTAClientId;
    private String mCurrentFwType;
    DeviceObject currentControlledDevice;
    GroupObject currentControlledGroup;
    EditGroupFragment currentEditGroupFragment;
    boolean controllingDevice = true;
    boolean connecting = false;
    boolean awayModeSetting = false;
    Button cancelSheet;
    BottomSheetDialog bottomSheet;

    JSONObject awaitingChanged;
    DeviceRecyclerAdapter adapter;
    boolean menuOpen;
    ConstraintLayout menuFrame;
    Button inviteCode;

    GroupInfoFragment groupInfoFragment;
    DeviceInfoFragment currentInfoFragment;
    private boolean mIsGDevice;
    boolean mIsShowUVCBugDialog = false;
    private IService mIService;
    private boolean isActivityActive;
    public static final int REQUEST_CODE_INAPP_UPDATE = 9001;
    private boolean isExecutingControl;
    private long rcDownfailCount = 0;
    private boolean isSendTime = false;
    private RateDialogFragment rateDialogFragment;

    /**
     * Puts the control panel into its off state. Power and level are both reset to 0, and every
     * control is disabled as the last step.
     */
    private void setControlViewEmpty() {
        levelSlider.setOnState(false);
        powerSlider.setOnState(false);
        powerButton.setImageDrawable(getDrawable(R.drawable.power_button_off));
        level = 0;
        power = 0;
        lightBulbIcon.setImageDrawable(getDrawable(R.drawable.light_icon_off));
        fanIcon.setImageDrawable(getDrawable(R.drawable.fan_icon_off));
        levelText.setText("OFF");
        levelText.setTextSize(26);
        powerText.setText(power + "%");
        currentDevice.setText("");
        cloudConnectionImageView.setImageResource(R.drawable.cloud_slash);
        localConnectionImageView.setImageResource(R.drawable.lan_slash);
        mProgressBar.setVisibility(View.INVISIBLE);

        sleepTimerTextView.setTextColor(Color.GRAY);
        sleepTimerTextView.setText("Sleep Off");
        // The natural wind label is greyed only while its icon is visible.
        if (mNatural_wind.getVisibility() == View.VISIBLE) {
            mTv_natural_wind.setTextColor(Color.GRAY);
        }
        mNatural_wind.setImageDrawable(getDrawable(R.drawable.wind_icon));
        mNatural_wind.setColorFilter(getGreyFilter(0));

        fanSwitch.setImageDrawable(getDrawable(R.drawable.switch_grey));
        fanDirection.setImageDrawable(getDrawable(R.drawable.mode_icon_gray));
        sleepButton.setImageDrawable(getDrawable(R.drawable.timer_icon_grey));
        setControlViewEnable(false);

    }


    /**
     * Clears both the device and the group selection and sets controllingDevice to false. Until a
     * new selection is made, sendRunnable therefore sends nothing. The shadow cache is cleared
     * before the device list is fetched again.
     */
    private void refreshUiAfterDeviceRemoved() {
        setControlViewEmpty();
        currentControlledDevice = null;
        currentControlledGroup = null;
        controllingDevice = false;
        // -1 means no row is selected.
        adapter.setSelectedIndex(-1);
        adapter.notifyDataSetChanged();
        ShadowManager.getInstance().clearOutData();
        getDevicesFromCloud();
    }


    private void setControlViewEnable(boolean enable) {
        powerButton.setEnabled(enable);
        powerSlider.setEnabled(enable);
        levelSlider.setEnabled(enable);
        lightBulbIcon.setEnabled(enable);
        fanIcon.setEnabled(enable);
        fanSwitch.setEnabled(enable);
        fanDirection.setEnabled(enable);
        sleepButton.setEnabled(enable);
        mNatural_wind.setEnabled(enable);
        mTv_natural_wind.setEnabled(enable);
        sleepTimerTextView.setEnabled(enable);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("MainActivity:", "mReceiver action=" + action);
            // Broadcasts without an action are ignored, and unknown actions do nothing.
            if (action == null) {
                return;
            }
            switch (action) {
                case "com.LANROBEX.PlayStore.ModernForms.CloseMenu":
                    closeMenu();
                    // The secondary frame is shown when the menu closes and hidden when it opens.
                    secondaryFrame.setVisibility(View.VISIBLE);
                    break;
                case "com.LANROBEX.PlayStore.ModernForms.DeviceWasRemoved":
                    refreshUiAfterDeviceRemoved();
                    break;
                case "com.LANROBEX.PlayStore.ModernForms.ShowMenu":
                    openMenu();
                    secondaryFrame.setVisibility(View.GONE);
                    break;
                case "com.LANROBEX.PlayStore.ModernForms.DeviceHasBeenUpdated":
                    getDevicesFromCloud();
                    break;
                case "com.LANROBEX.PlayStore.ModernForms.GroupHasBeenUpdated":
                    finishedGroups();
                    break;
                case "com.LANROBEX.PlayStore.ModernForms.AWS_TOKEN_INVALID":
                    showLoginExpired();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Acts only for non-G devices. It shows the pending light level and queues it. Power 0 queues
     * only lightOn false, with no brightness key. Any other value queues lightOn true plus
     * lightBrightness equal to power. awaitingChanged must already hold an object when this runs.
     */
    Runnable resendRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mIsGDevice) {
                Log.d("MainActivity", "powerUpLatest: newPower=" + power);
                powerText.setText(power + "%");
                lightBulbIcon.setImageDrawable(getDrawable(R.drawable.light_icon));
                if (power == 0) {
                    powerSlider.setOnState(false);
                    lightBulbIcon.setImageDrawable(getDrawable(R.drawable.light_icon_off));
                    try {
                        awaitingChanged.put("lightOn", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        awaitingChanged.put("lightOn", true);
                        awaitingChanged.put("lightBrightness", power);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                performSlidePower();
                checkAllStates();
            }

        }
    };

    NetworkCenter.GetLatestFwCompletion mGetLatestFwCompletion = new NetworkCenter.GetLatestFwCompletion() {
        @Override
        public void onCompletion(GetLatestFWResponse response) {
            // A null response leaves the stored versions and any running downloads untouched.
            // getGen3fan and getUvcfan are dereferenced without checks, so a non-null response
            // must carry both.
            if (response != null) {
                String newFanVersionFCU = response.getVersion();
                String newFanVersionPCU = response.getGen3fan().getVersion();
                String newVersionUVC = response.getUvcfan().getVersion();

                // The cloud versions are stored before the comparison. This includes the UVC
                // version, which starts no download here.
                PrefUtils.writeString("key_g2_fw_cloud_ver", newFanVersionFCU);
                PrefUtils.writeString("key_g3_fw_cloud_ver", newFanVersionPCU);
                PrefUtils.writeString("key_uvc_fw_cloud_ver", newVersionUVC);

                String savedFanVersionFCU = PrefUtils.readString("key_g2_fw_name");
                String savedFanVersionPCU = PrefUtils.readString("key_g3_fw_name");
                String savedVersionUVC = PrefUtils.readString("key_uvc_fw_name");

                Log.d(TAG, "utili onCompletion: G2 saved version=" + savedFanVersionFCU
                        + ", new version=" + newFanVersionFCU);
                Log.d(TAG, "utili onCompletion: G3 saved version=" + savedFanVersionPCU
                        + ", new version=" + newFanVersionPCU);
                Log.d(TAG, "utili onCompletion: UVC saved version=" + savedVersionUVC
                        + ", new version=" + newVersionUVC);

                File fanFileFCU = new File(PrefUtils.readString("key_g2_fw_file_path"));
                File fanFilePCU = new File(PrefUtils.readString("key_g3_fw_file_path"));

                // A download starts when the cloud version differs from the saved firmware name or
                // the saved file no longer exists. Any running G2 download is cancelled first, so
                // only one G2 task is kept.
                if (!savedFanVersionFCU.equals(newFanVersionFCU)
                        || !fanFileFCU.exists()) {
                    if (mDownloadG2FwTask != null
                            && !mDownloadG2FwTask.isCancelled()) {
                        mDownloadG2FwTask.cancel(true);
                    }
                    mDownloadG2FwTask = attemptToDownloadFirmware2(0, response.getLink(),
                            response.getVersion());
                }

                // The same rule applies to G3 firmware, which has its own task field.
                if (!savedFanVersionPCU.equals(newFanVersionPCU)
                        || !fanFilePCU.exists()) {
                    if (mDownloadG3FwTask != null
                            && !mDownloadG3FwTask.isCancelled()) {
                        mDownloadG3FwTask.cancel(true);
                    }
                    mDownloadG3FwTask = attemptToDownloadFirmware2(0, response.getGen3fan().getLink(),
                            response.getGen3fan().getVersion());
                }

                // The response is also passed on for the remote's firmware, whether or not a fan
                // download started.
                DLoadReFwManager.getInstance().downBleRemoteBin(response);


            }

        }
    };
    boolean sendActive = false;
    int sendDelay = 300;
    /**
     * Sends the changes gathered in awaitingChanged as one shadow update, so several quick control
     * changes go out together. In device mode the update goes to the selected device at its stored
     * IP. In group mode the client id of every group member is added under "devices", and one
     * group update is sent.
     */
    Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("MainActivity:", "\u23f2\u23f2\u23f2\u23f2\u23f2\u23f2\u23f2\u23f2\u23f2\u23f2\u23f2\u23f2\u23f2\u23f2\u23f2\u23f2\u23f2\u23f2\u23f2");
            Log.d("MainActivity:", "|                                       |");
            Log.d("MainActivity:", "Timer Triggered to send Updates:");
            Log.d("MainActivity:", "Awaiting Changes: " + awaitingChanged + " Controlling Device: " + controllingDevice);
            Log.d("MainActivity:", "|                                       |");
            Log.d("MainActivity:", "\u23f2\u23f2\u23f2\u23f2\u23f2\u23f2\u23f2\u23f2\u23f2\u23f2\u23f2\u23f2\u23f2\u23f2\u23f2\u23f2\u23f2\u23f2\u23f2");
            if (controllingDevice) {
                if (currentControlledDevice != null) {
                    ShadowManager.getInstance().updateDeviceShadow(currentControlledDevice.realmGet$clientId(),
                            ShadowUtils.getDeviceIp(currentControlledDevice.realmGet$clientId()), currentControlledDevice.getDeviceName(), awaitingChanged);
                }
            } else {
                try {
                    if (currentControlledGroup != null) {
                        JSONArray dids = new JSONArray();
                        RealmList<DeviceObject> list = currentControlledGroup.getDevices();
                        // A null or empty device list still yields an empty "devices" array, and
                        // the group update is still sent with it.
                        if (list != null && list.size() > 0) {
                            for (DeviceObject deviceObject : list) {
                                dids.put(deviceObject.getClientId());
                            }
                        }
                        awaitingChanged.put("devices", dids);
                        ShadowManager.getInstance().updateDeviceShadowOfGroup(awaitingChanged);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            // This runs whether or not anything was sent. With no selected device or group, or
            // after a swallowed exception, the gathered changes are dropped and replaced by an
            // empty object. Clearing sendActive here lets the next change schedule a new send.
            sendActive = false;
            awaitingChanged = new JSONObject();
            checkToShowRateDialog();
        }
    };

    int sendLogdelay = 3000;
    Runnable sendLogToCloudRunnable = new Runnable() {
        @Override
        public void run() {

            boolean localLogSwitchState = PrefUtils.readBoolean("LocalLogSwitchState", false);
            boolean cloudLogSwitchState = PrefUtils.readBoolean("CloudLogSwitchState", false);
            Log.d("sendLogToCloudRunnable", "run:LocalLogSwitchState=" + localLogSwitchState
                    + ",cloudLogSwitchState=" + cloudLogSwitchState);
            if (localLogSwitchState || cloudLogSwitchState) {
                NetworkCenter.sendLogToCloud();
            }

            // Reposts itself every 3000 ms even while both log switches are off; the switches only
            // decide whether this run sends anything.
            myHandler.postDelayed(sendLogToCloudRunnable, sendLogdelay);
        }
    };

    Handler updates = new Handler();
    /**
     * The value is in milliseconds: 2 * 60 * 1000 = 120000, i.e. two minutes.
     */
    int minutes = 2 * 60 * 1000; //Two minutes in milliseconds
    int getShadowDelay = minutes;

    Handler myHandler = new Handler();
    /**
     * 16 * 120000 = 1920000 ms, so the provider check runs every 32 minutes.
     */
    int updateFedDelay = 16 * minutes;
    Runnable fedRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("MainActivity:", "⏰⏰⏲⏲⏰⏰⏲⏲⏰⏰⏲⏲⏰⏰⏲⏲⏰⏰");
            Log.d("MainActivity:", "|                                       |");
            Log.d("MainActivity:", "Timer Triggered to check provider");
            Log.d("MainActivity:", "|                                       |");
            Log.d("MainActivity:", "⏲⏲⏰⏰⏲⏲⏰⏰⏲⏲⏰⏰⏲⏲⏰⏰⏲⏲");
            // Reposted before the check starts, so the 32-minute cycle continues whatever the
            // check's outcome.
            myHandler.postDelayed(fedRunnable, updateFedDelay);
            WacUserManager.getInstance().checkUserInfo(MainActivity.this,
                    fedId -> {
                        Log.d("MainActivity:", "auto update success, fedId=" + fedId);
                        // The provider status follows the latest check: true on success, false on
                        // any failure. The failure message is logged only when a throwable is
                        // given.
                        WacUserManager.getInstance().setProviderStatus(true);
                    }, throwable -> {
                        WacUserManager.getInstance().setProviderStatus(false);
                        if (throwable != null) {
                            Log.d("MainActivity:", "auto update fedId fail, " + throwable.getMessage());
                        }
                    });

        }
    };


    ProgressBar mProgressBar;


    ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d(TAG, "onServiceConnected: ");
            mIService = (IService) binder;
            mIService.setOnUpdateListener(new IService.OnServiceUpdateListListener() {
                @Override
                public void onDevicesUpdate() {
                    Log.d(TAG, "onUpdate: the service have do one getlist");
                    updateDeviceList();
                    // While a control is running, the shadow recheck is skipped, but the device
                    // list is still refreshed.
                    if (!isExecutingControl) {
                        if (currentControlledDevice != null) {
                            ShadowManager.getInstance().checkDevice(currentControlledDevice.realmGet$clientId(), null);
                        } else if (currentControlledGroup != null) {
                            // A group without devices is not checked.
                            if (currentControlledGroup.getDevices() != null
                                    && currentControlledGroup.getDevices().size() > 0) {
                                List<String> ids = getGroupDeviceIds(currentControlledGroup);
                                ShadowManager.getInstance().checkGroup(ids, null);
                            }
                        }


                    }

                }

                @Override
                public void onStatusTick() {
                    Log.d(TAG, "onStatusTick: should update shadow now.");
                    updateDeviceStatus();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected: ");
        }
    };

    private ShadowManager.OnCheckedStateListener mGroupsStateListener = new ShadowManager.OnCheckedStateListener() {
        @Override
        public void onLocalState(boolean state) {
            // The state flag is ignored; local and cloud reports refresh the group in the same
            // way.
            if (currentControlledGroup != null) {
                if (currentControlledGroup.getDevices() != null
                        && currentControlledGroup.getDevices().size() > 0) {
                    currentDevice.setText(currentControlledGroup.getGroupName());
                    List<String> ids = getGroupDeviceIds(currentControlledGroup);
                    if (ids != null) {
                        // The group's displayed state comes from a single member's shadow: the one
                        // at the index getIndexCanControlInGroup picks from the id list.
                        int index = getIndexCanControlInGroup(ids);
                        updatesWithShadow(ids.get(index));
                    }


                }
            }
        }

        @Override
        public void onCloudState(boolean state) {

            if (currentControlledGroup != null) {
                if (currentControlledGroup.getDevices() != null
                        && currentControlledGroup.getDevices().size() > 0) {
                    currentDevice.setText(currentControlledGroup.getGroupName());
                    List<String> ids = getGroupDeviceIds(currentControlledGroup);
                    if (ids != null) {
                        int index = getIndexCanControlInGroup(ids);
                        updatesWithShadow(ids.get(index));
                    }
                }
            }

        }
    };

    private ShadowManager.OnCheckedStateListener mDeviceStateListener = new ShadowManager.OnCheckedStateListener() {
        @Override
        public void onLocalState(boolean state) {
            Log.d(TAG, "onLocalState: state=" + state);
            // The time zone is sent once per activity instance, on the first report of a live
            // local connection. isSendTime blocks any later sends.
            if (state && !isSendTime) {
                isSendTime = true;
                didClickSendTimeZone();
            }
            if (currentControlledDevice != null) {
                currentDevice.setText(currentControlledDevice.realmGet$deviceName());
                updatesWithShadow(currentControlledDevice.getClientId());
            }
        }

        @Override
        public void onCloudState(boolean state) {
            Log.d(TAG, "onCloudState: state=" + state);
            if (currentControlledDevice != null) {
                currentDevice.setText(currentControlledDevice.realmGet$deviceName());
                updatesWithShadow(currentControlledDevice.getClientId());

            }
        }

    };

    public UploadTask.UploadTaskCompletion mUploadTaskCompletion = (success, code) -> {
        Log.d(TAG, "onCompletion: local ota finish = " + success);
        dismissLoading();
        // Nothing is shown once the activity is finishing, but the loading view has already been
        // dismissed in every case.
        if (!isFinishing()) {
            if (!success) {
                // A failed local update falls back to a cloud update only when the target client
                // id is known.
                if (!TextUtils.isEmpty(mCurrentOTAClientId)) {
                    Toast.makeText(this, "Firmware Local Update Fail.", Toast.LENGTH_SHORT).show();
                    performCloudOTA(mCurrentOTAClientId, mCurrentFwType);
                }
            } else {
                Toast.makeText(this, "Firmware Local Update successfully.", Toast.LENGTH_SHORT).show();
            }

        }
    };

}
