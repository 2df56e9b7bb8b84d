/*
 * Runs the main control screen for one selected device or group. The user picks a tile in the
 * controller list; the activity checks that target through ShadowManager and then draws the stored
 * DeviceShadow from Realm onto the sliders, icons and labels in updatesWithShadow. Each control
 * action writes keys into the shared awaitingChanged JSON and starts one delayed sendRunnable,
 * which sends the whole batch to the device or to every group member. Other pages are swapped into
 * the extra and full-screen frames, tracked by currentExtra and currentFullScreen. A bound
 * UpdateDataService, handler loops, firmware version checks and OTA offers keep the data fresh,
 * and all of them rely on the per-user Realm configuration that onCreate sets first.
 */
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
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.LANROBEX.PlayStore.ModernForms.ConnectionStateMonitor;
import com.LANROBEX.PlayStore.ModernForms.MyApplication;
import com.LANROBEX.PlayStore.ModernForms.listener.OnSingleClickListener;
import io.reactivex.functions.Consumer;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.LANROBEX.PlayStore.ModernForms.Objects.ToCloudLogObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.UseTimeObject;
import com.LANROBEX.PlayStore.ModernForms.fragment.BonjourListFragment;
import com.LANROBEX.PlayStore.ModernForms.manager.NetworkManager;
import com.LANROBEX.PlayStore.ModernForms.service.UpdateDataService;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.zentetec.light.common.utils.PXTool;
import java.util.Calendar;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.TypedValue;
import androidx.fragment.app.Fragment;
import com.LANROBEX.PlayStore.ModernForms.Animations.ResizeHeightAnimation;
import com.LANROBEX.PlayStore.ModernForms.Animations.ResizeWidthAnimation;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.GetDevicesResponse;
import com.LANROBEX.PlayStore.ModernForms.fragment.GroupsFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.SettingsFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.SummerWinterFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.schedule.SchedulesListFragment;
import com.google.gson.Gson;
import com.zentetec.light.common.utils.OnClickUtils;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import com.LANROBEX.PlayStore.ModernForms.FwUtils;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceShadow;
import com.LANROBEX.PlayStore.ModernForms.manager.OTACheckManager;
import com.LANROBEX.PlayStore.ModernForms.utils.AppUtils;
import com.LANROBEX.PlayStore.ModernForms.utils.UVCUtils;
import com.zentetec.light.common.utils.LogUtil;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import com.LANROBEX.PlayStore.ModernForms.bean.RemoteCtrlBean;
import com.LANROBEX.PlayStore.ModernForms.fragment.AdvancedFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.BleOtaFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.ControlFourFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.RemoteListFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.SleepTimerFragment;
import com.LANROBEX.PlayStore.ModernForms.utils.MyTimeUtils;
import java.util.ArrayList;
import com.LANROBEX.PlayStore.ModernForms.Integrations.ecobee.EcobeeCodeFragment;
import com.LANROBEX.PlayStore.ModernForms.Integrations.ecobee.EcobeeDeviceListFragment;
import com.LANROBEX.PlayStore.ModernForms.Integrations.ecobee.EcobeeManager;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.FAQsResponse;
import com.LANROBEX.PlayStore.ModernForms.fragment.AccountFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.AddUserFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.AppInfoFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.DevicesFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.EditUserFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.FAQDisplayFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.FAQFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.FactoryResetFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.IntegrationFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.InviteConfirmationFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.PasswordUpdateFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.RFPairingFinishedFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.RFParingFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.SmartHomeFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.SubSettingsFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.UsersFragment;
import io.realm.RealmResults;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.PersistableBundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import com.LANROBEX.PlayStore.ModernForms.utils.BitmapUtils;
import java.util.Collection;

/**
 * Main screen that controls one device or group through the level and power sliders. Slider
 * changes are collected in awaitingChanged and sent in batches rather than on every slider event.
 *
 * Hosts the main screen and swaps pages into main_extra_framelayout. It also drives away mode,
 * account actions and step-wise brightness control for the current device.
 */
public class MainActivity extends BaseActivity   {
    public static final String URL_BUY_UVC = "https://www.fans.example/locator/";
    private static final String TAG = "MainActivity";
    /**
     * Request code for the web page opened from the lamp reminder dialog; onActivityResult matches
     * it to mark that reminder as handled for the current device.
     */
    private static final int REQCODE_WEBVIEW_BUY = 11;
    /**
     * 1000 * 60 * 15 = 900,000 ms, which is fifteen minutes.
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
    //Frames holding the fragments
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
    //add for nature wind
    private TextView mTv_natural_wind;
    private ImageView mNatural_wind;
    private TextView mTv_away_mode;
    private ImageView mIv_away_mode;


    //initialize the integer values to put the view on top or at back
    /**
     * Set back to 0 when the picker closes or a timer is chosen.
     *
     * Set to 4 or 5 by the RF pairing methods to ignore repeat calls for a page already shown.
     */
    int currentFullScreen; // 0 means no full screen fragment, 2 means sleep timer fragment
    /**
     * Records which page fills the extra frame: 0 for none, 1 for the groups list and 2 for the
     * schedules list, as set by didClickAMenuButton. makeCurrentExtra lets other code set it.
     * onBackPressed treats 2 or more as a page that back simply pops.
     */
    int currentExtra;

    /**
     * Detached copies (copyFromRealm) of every ControllerObject, reloaded by setDeviceList,
     * finishedGroups and updateDeviceList. The adapter shows this list shifted by one, so list
     * index i is adapter position i + 1; position 0 is the add tile.
     */
    List<ControllerObject> allControllerObjects;

    /**
     * Light brightness as last set in the UI, from 0 to 100. For G devices the code only ever
     * leaves it at 0 or 100.
     */
    int power;
    /**
     * Fan level as shown by the level slider. In breeze mode the slider runs at twice the wind
     * speed, so level 4 is sent as windSpeed 2 and a windSpeed of 3 is drawn as level 6.
     */
    int level;
    /**
     * True between onResume and onStop. isOnMainPage requires it, so tip dialogs, OTA offers and
     * offline toasts are held back while the screen is not in front.
     */
    private boolean isOnResume;
    /**
     * Breeze mode flag. It is reset to false on every new selection and is set from the shadow's
     * wind field only for firmware whose first part is 02. While it is true, level changes go to
     * wind and windSpeed instead of fanOn and fanSpeed, and the slider and fan icon cannot turn
     * the fan off.
     */
    private boolean isNature;
    /**
     * Holds the network subscriptions. onDestroy clears it and sets it to null, after which the
     * null checks in getAllDevices and getDevicesFromCloud skip any new requests.
     */
    private CompositeDisposable mCompositeDisposable;

    /**
     * The running G2 firmware download. mGetLatestFwCompletion cancels a running task before it
     * starts a new one, and onDestroy cancels this task.
     */
    private DownloadTask mDownloadG2FwTask;
    private DownloadTask mDownloadG3FwTask;

    /**
     * Device and firmware type of the last OTA offer. They are kept so that a failed local upload
     * in mUploadTaskCompletion can fall back to performCloudOTA for the same device.
     */
    private String mCurrentOTAClientId;
    private String mCurrentFwType;
    // Current control device
    DeviceObject currentControlledDevice;
    GroupObject currentControlledGroup;
    EditGroupFragment currentEditGroupFragment;
    /**
     * Chooses the send path in sendRunnable: true sends awaitingChanged to the single device,
     * false sends it to the group. It is set by the list click handler, setDeviceList and
     * refreshUiAfterDeviceRemoved, not by the select methods themselves.
     */
    boolean controllingDevice = true;
    boolean connecting = false;
    /**
     * Away mode of the current device as last known here. updatesWithShadow overwrites it from the
     * shadow for single non-G devices. While it is true, setDeviceList does not auto-select the
     * first controller.
     */
    boolean awayModeSetting = false;
    Button cancelSheet;
    /**
     * Sheet opened by tapping the add tile (adapter position 0). It holds the add device, invite
     * code and cancel buttons that initAction wires.
     */
    BottomSheetDialog bottomSheet;

    // pending shadow changes, sent by sendRunnable
    /**
     * Pending state keys for the next batched send. Later puts overwrite earlier ones, so only the
     * newest value per key is sent.
     *
     * Control changes are gathered in this JSON and sent together through sendRunnable, sendDelay
     * ms after the first change.
     */
    JSONObject awaitingChanged;
    //initialize the adapter for device recycler
    DeviceRecyclerAdapter adapter;
    /**
     * Tracks the animated settings menu. closeMenu returns at once when this is false, so repeated
     * close calls do nothing.
     */
    boolean menuOpen;
    ConstraintLayout menuFrame;
    Button inviteCode;

    GroupInfoFragment groupInfoFragment;
    DeviceInfoFragment currentInfoFragment;
    /**
     * Set by updatesWithShadow from UVCUtils.isGdevice. For such devices the light is only on or
     * off (0 or 100), the away toggle is hidden, and a tip dialog may gate turning the light fully
     * on.
     */
    private boolean mIsGDevice;
    /**
     * Ensures the lamp reminder is shown at most once per selected device. didSelectNewDevice
     * clears it, and showing the dialog or returning from the web page sets it.
     */
    boolean mIsShowUVCBugDialog = false;
    private IService mIService;
    /**
     * False after onSaveInstanceState and in onDestroy. OTA offers, the cloud update dialog, the
     * link check result and the delete-user messages check it before they touch the UI.
     */
    private boolean isActivityActive;
    public static final int REQUEST_CODE_INAPP_UPDATE = 9001;
    /**
     * True from didSelectNewDevice until updatesWithShadow runs. While it is true, the service's
     * list and status callbacks skip shadow polling, so they don't overlap the first check of a
     * new selection.
     */
    private boolean isExecutingControl;
    private long rcDownfailCount = 0;
    /**
     * didSelectNewDevice clears this flag, so the time zone is sent again after each new device
     * selection on the first live local report.
     */
    private boolean isSendTime = false;
    /**
     * Created lazily and reused. isAdded keeps a second show call from adding the same dialog
     * twice.
     */
    private RateDialogFragment rateDialogFragment;

    /**
     * Resets every control to its off look, zeros power and level, blanks the name and connection
     * icons, and disables the controls. It touches only views and the two counters; the selection
     * fields are left to the callers.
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
        // The breeze label is greyed only when visible, but the wind icon below is greyed either
        // way.
        if (mNatural_wind.getVisibility() == View.VISIBLE) {
            mTv_natural_wind.setTextColor(Color.GRAY);
        }
        mNatural_wind.setImageDrawable(getDrawable(R.drawable.wind_icon));
        // A saturation of 0 makes the colour filter fully grayscale.
        mNatural_wind.setColorFilter(getGreyFilter(0));

        fanSwitch.setImageDrawable(getDrawable(R.drawable.switch_grey));
        fanDirection.setImageDrawable(getDrawable(R.drawable.mode_icon_gray));
        sleepButton.setImageDrawable(getDrawable(R.drawable.timer_icon_grey));
        setControlViewEnable(false);

    }


    /**
     * Runs on the DeviceWasRemoved broadcast. It clears the selection and drops ShadowManager's
     * cached data, then reloads devices from the cloud; that callback rebuilds the list through
     * updateDeviceList.
     */
    private void refreshUiAfterDeviceRemoved() {
        setControlViewEmpty();
        currentControlledDevice = null;
        currentControlledGroup = null;
        controllingDevice = false;
        // -1 matches no adapter position, so no tile is highlighted.
        adapter.setSelectedIndex(-1);
        adapter.notifyDataSetChanged();
        ShadowManager.getInstance().clearOutData();
        getDevicesFromCloud();
    }


    /**
     * Only the enabled state changes here. Images and visibility are set by the callers, for
     * example checkForAwayMode and setControlViewEmpty.
     */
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

    /**
     * Receives the local broadcasts that onCreate registers with these same six actions. Each
     * action maps to one UI refresh. onDestroy unregisters it.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("MainActivity:", "mReceiver action=" + action);
            // A switch on a null String would throw NullPointerException, so a null action returns
            // first.
            if (action == null) {
                return;
            }
            switch (action) {
                case "com.LANROBEX.PlayStore.ModernForms.CloseMenu":
                    closeMenu();
                    // The secondary frame is shown again when the menu closes and hidden when it
                    // opens through the broadcast.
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
                    // The login-expired dialog offers only one action, which signs out.
                    showLoginExpired();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Posted 1500 ms after each powerUpLatest with the last power value. For non-G devices it
     * draws the light state, queues lightOn and lightBrightness again, and goes through
     * performSlidePower, so these keys join the usual batch. G devices skip it entirely.
     */
    Runnable resendRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mIsGDevice) {
                Log.d("MainActivity", "powerUpLatest: newPower=" + power);
                powerText.setText(power + "%");
                lightBulbIcon.setImageDrawable(getDrawable(R.drawable.light_icon));
                // Power 0 means the light is off; brightness is only queued for a nonzero value.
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

    /**
     * Handles the cloud's latest firmware answer. It stores the three cloud versions in prefs and
     * compares the G2 and G3 versions with the saved names and files, starting a download when
     * either differs or is missing. The UVC version is only stored and logged. The whole response
     * is then handed to DLoadReFwManager for the remote binary.
     */
    NetworkCenter.GetLatestFwCompletion mGetLatestFwCompletion = new NetworkCenter.GetLatestFwCompletion() {
        @Override
        public void onCompletion(GetLatestFWResponse response) {
            // A null response stores nothing and starts no download.
            if (response != null) {
                String newFanVersionFCU = response.getVersion();
                String newFanVersionPCU = response.getGen3fan().getVersion();
                String newVersionUVC = response.getUvcfan().getVersion();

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

                // A version mismatch or a missing file starts a fresh download. A task still
                // running is cancelled first, so only one G2 download from this callback runs at a
                // time. Starting with count 0 allows up to ten attempts through
                // DownloadTaskComplete.
                if (!savedFanVersionFCU.equals(newFanVersionFCU)
                        || !fanFileFCU.exists()) {
                    if (mDownloadG2FwTask != null
                            && !mDownloadG2FwTask.isCancelled()) {
                        mDownloadG2FwTask.cancel(true);
                    }
                    mDownloadG2FwTask = attemptToDownloadFirmware2(0, response.getLink(),
                            response.getVersion());
                }

                // Same rule for the G3 image, using the gen3fan part of the response.
                if (!savedFanVersionPCU.equals(newFanVersionPCU)
                        || !fanFilePCU.exists()) {
                    if (mDownloadG3FwTask != null
                            && !mDownloadG3FwTask.isCancelled()) {
                        mDownloadG3FwTask.cancel(true);
                    }
                    mDownloadG3FwTask = attemptToDownloadFirmware2(0, response.getGen3fan().getLink(),
                            response.getGen3fan().getVersion());
                }

                DLoadReFwManager.getInstance().downBleRemoteBin(response);


            }

        }
    };
    //Pending changes are sent in batches after a short delay
    boolean sendActive = false;
    /**
     * Milliseconds between the first queued change and the batch send. While sendActive is true,
     * further changes join the pending batch instead of posting another send.
     *
     * Batching window in milliseconds between the first queued change and the send.
     */
    int sendDelay = 300;
    /**
     * Flushes awaitingChanged. For a device it goes to that device along with its local IP and
     * name; for a group a devices array of member client ids is added and the batch goes to all of
     * them. Afterwards it clears sendActive, replaces the JSON with an empty one and counts one
     * use toward the rate dialog. For example, a slider change at 0 ms posts the send for 300 ms;
     * a fan tap at 100 ms only adds keys, and both leave together at 300 ms.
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
            // When the chosen target is null, nothing is sent, but the JSON is still replaced
            // below and the batch is dropped.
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
                        if (list != null && list.size() > 0) {
                            for (DeviceObject deviceObject : list) {
                                dids.put(deviceObject.getClientId());
                            }
                        }
                        // The member ids travel inside the same JSON under devices. A group with
                        // no members sends an empty array.
                        awaitingChanged.put("devices", dids);
                        ShadowManager.getInstance().updateDeviceShadowOfGroup(awaitingChanged);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            sendActive = false;
            awaitingChanged = new JSONObject();
            checkToShowRateDialog();
        }
    };

    int sendLogdelay = 3000;
    /**
     * Every sendLogdelay (3000 ms) it uploads logs when either log switch pref is on, then reposts
     * itself. readyForResume removes pending posts, and onDestroy removes it for good.
     */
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

            // The repost is unconditional, so the loop keeps running even while both switches are
            // off.
            myHandler.postDelayed(sendLogToCloudRunnable, sendLogdelay);
        }
    };

    Handler updates = new Handler();
    /**
     * 2 * 60 * 1000 = 120,000 ms. getShadowDelay is reset to this value on each selection, and
     * updateFedDelay is sixteen times it.
     */
    int minutes = 2 * 60 * 1000; //Two minutes in milliseconds
    int getShadowDelay = minutes;

    Handler myHandler = new Handler();
    /**
     * 16 * 120,000 = 1,920,000 ms, which is 32 minutes between user info checks.
     */
    int updateFedDelay = 16 * minutes;
    /**
     * Periodic user info check. It reposts itself first, so a failed check cannot stop the loop.
     * WacUserManager then refreshes the fedId, and provider status is recorded as true on success
     * and false on error.
     */
    Runnable fedRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("MainActivity:", "⏰⏰⏲⏲⏰⏰⏲⏲⏰⏰⏲⏲⏰⏰⏲⏲⏰⏰");
            Log.d("MainActivity:", "|                                       |");
            Log.d("MainActivity:", "Timer Triggered to check provider");
            Log.d("MainActivity:", "|                                       |");
            Log.d("MainActivity:", "⏲⏲⏰⏰⏲⏲⏰⏰⏲⏲⏰⏰⏲⏲⏰⏰⏲⏲");
            myHandler.postDelayed(fedRunnable, updateFedDelay);
            WacUserManager.getInstance().checkUserInfo(MainActivity.this,
                    fedId -> {
                        Log.d("MainActivity:", "auto update success, fedId=" + fedId);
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


    /**
     * Bound in initData. Once connected, the service drives two callbacks: a device list refresh
     * followed by a shadow check of the current selection, and a status tick that polls the
     * shadow. onResume and onStop switch these updates on and off through setUpdateEnable.
     */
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
                    // While a new device's first check is running, the list still refreshes but no
                    // extra shadow check is started.
                    if (!isExecutingControl) {
                        if (currentControlledDevice != null) {
                            ShadowManager.getInstance().checkDevice(currentControlledDevice.realmGet$clientId(), null);
                        } else if (currentControlledGroup != null) {
                            if (currentControlledGroup.getDevices() != null
                                    && currentControlledGroup.getDevices().size() > 0) {
                                // The size check above ensures that getGroupDeviceIds returns a
                                // non-null list here.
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

    /**
     * Local and cloud results are handled the same way, and the boolean is ignored. The group name
     * is shown, and the shadow of one member chosen by getIndexCanControlInGroup is drawn. For
     * example, with ids [A, B, C] and only B reachable locally, index 1 is picked and B's shadow
     * represents the group.
     */
    private ShadowManager.OnCheckedStateListener mGroupsStateListener = new ShadowManager.OnCheckedStateListener() {
        @Override
        public void onLocalState(boolean state) {
            if (currentControlledGroup != null) {
                if (currentControlledGroup.getDevices() != null
                        && currentControlledGroup.getDevices().size() > 0) {
                    currentDevice.setText(currentControlledGroup.getGroupName());
                    List<String> ids = getGroupDeviceIds(currentControlledGroup);
                    if (ids != null) {
                        // getIndexCanControlInGroup returns 0 when no member qualifies, so the
                        // first member's shadow is used then.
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

    /**
     * Draws the selected device's stored shadow whether the check succeeded or not. The state flag
     * only decides whether the time zone is sent.
     */
    private ShadowManager.OnCheckedStateListener mDeviceStateListener = new ShadowManager.OnCheckedStateListener() {
        @Override
        public void onLocalState(boolean state) {
            Log.d(TAG, "onLocalState: state=" + state);
            // The time zone is sent once per activity instance, on the first report of a live
            // local connection while a device is selected. isSendTime blocks any later sends.
            if (state && !isSendTime && currentControlledDevice != null) {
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

    /**
     * Runs when a local firmware upload ends. On failure with a known OTA device, it toasts and
     * falls back to offering the cloud update; on success, it only toasts. Nothing is shown once
     * the activity is finishing. onDestroy sets it to null, and otaCheckProcess checks that before
     * it starts a local upload.
     */
    public UploadTask.UploadTaskCompletion mUploadTaskCompletion = (success, code) -> {
        Log.d(TAG, "onCompletion: local ota finish = " + success);
        dismissLoading();
        if (!isFinishing()) {
            if (!success) {
                if (!TextUtils.isEmpty(mCurrentOTAClientId)) {
                    Toast.makeText(this, "Firmware Local Update Fail.", Toast.LENGTH_SHORT).show();
                    performCloudOTA(mCurrentOTAClientId, mCurrentFwType);
                }
            } else {
                Toast.makeText(this, "Firmware Local Update successfully.", Toast.LENGTH_SHORT).show();
            }

        }
    };

    /**
     * Callback the adapter's view holders call with the adapter position; position 0 is the add
     * tile.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Back handling goes in this order. An open menu is closed and its fragment popped. Otherwise
     * a full-screen page is hidden first. With an empty back stack, the app may ask to close, and
     * then every fragment is removed and the extra frame hidden. With entries on the stack, the
     * top entry is popped, and the extra frame is hidden when the last entry of an untracked page
     * goes.
     */
    @Override
    public void onBackPressed(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        //close the menu if open
        if (menuOpen){
            closeMenu();
            // openMenu put SettingsFragment on the back stack, so one pop removes it.
            fragmentManager.popBackStack();
        } else {

            if (currentFullScreen > 0){
                currentFullScreen = 0;
                fullScreenFrame.setVisibility(View.GONE);
            }

            Log.d("MainActivity", "onBackPressed: "+fragmentManager.getBackStackEntryCount());
            Log.d("MainActivity", "onBackPressed: currentExtra = "+currentExtra);
            if (fragmentManager.getBackStackEntryCount() == 0) {

                //Close the app and prompt user to exit app if the secondaryframe was down
                if (secondaryFrame.getVisibility() == View.GONE || currentExtra == 0) {
                    // closing the app if back pressed
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("Close App?");
                    builder.setMessage("Would you like to close the Modern Forms app?");
                    builder.setPositiveButton("YES", (dialog, which) -> {
                        dialog.dismiss();
                        //Close the app
                        System.exit(0);
                    });
                    builder.setNegativeButton("NO", (dialog, which) -> dialog.cancel());
                    builder.show();
                }

                // This runs right away while the dialog is still open, whatever the user picks
                // later.
                removeAllFragments();
                if (currentExtra != 0){
                    currentExtra = 0;
                    secondaryFrame.setVisibility(View.GONE);
                }

            } else {
                //Popout the screen and do some administration work
                if (currentExtra >=2){
                    currentExtra = 0;
                    super.onBackPressed();
                } else {
                    //close secondary frame.
                    if (fragmentManager.getBackStackEntryCount() == 1 && currentExtra == 0){
                        secondaryFrame.setVisibility(View.GONE);
                    }
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Order matters in onCreate. Views and click actions come first, then the per-user Realm
     * configuration, which must be the default before any Realm.getDefaultInstance here or in
     * later callbacks. Next come the adapter, slider callbacks and network observer. Loading data
     * through initData waits until the user provider is valid.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOrientation();
        mCompositeDisposable = new CompositeDisposable();
        // isTablet also drives the requested orientation in setOrientation.
        if (isTablet(this)){
            setContentView(R.layout.activity_main_large);
        } else {
            setContentView(R.layout.activity_main);

        }

        isActivityActive = true;
        initView();
        IntentFilter filter = new IntentFilter("com.LANROBEX.PlayStore.ModernForms.DeviceHasBeenUpdated");
        filter.addAction("com.LANROBEX.PlayStore.ModernForms.GroupHasBeenUpdated");
        filter.addAction("com.LANROBEX.PlayStore.ModernForms.DeviceWasRemoved");
        filter.addAction("com.LANROBEX.PlayStore.ModernForms.ShowMenu");
        filter.addAction("com.LANROBEX.PlayStore.ModernForms.CloseMenu");
        filter.addAction("com.LANROBEX.PlayStore.ModernForms.AWS_TOKEN_INVALID");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        initAction();

        //set realm
        String realmFileName = WacUserManager.getInstance().getEmail() + ".realm";
        Realm.init(getApplicationContext());
        RealmConfiguration config = new RealmConfiguration.Builder()
                .name(realmFileName)
                .schemaVersion(0)
                .deleteRealmIfMigrationNeeded()
                .build();
        Realm.setDefaultConfiguration(config);
        Realm mRealm = Realm.getDefaultInstance();
        // copyFromRealm gives detached objects that stay usable after the Realm changes or is
        // closed.
        allControllerObjects = mRealm.copyFromRealm(mRealm.where(ControllerObject.class).findAll());

        initUseTime(mRealm);

        initCloudLog(mRealm);

        adapter.setAllDevices(allControllerObjects);
        // Position 0 opens the add and invite sheet. Any other position p maps to
        // allControllerObjects[p - 1]; for example, position 3 is list index 2. Before selecting,
        // the controls are reset to off, so old values are not shown while the new shadow loads.
        adapter.SetOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                if (position>0){
                    final ControllerObject controllerObject = allControllerObjects.get(position-1);
                    if (controllerObject.getDevice() != null) {
                        final DeviceObject deviceObject = controllerObject.getDevice();
                        if (deviceObject != null) {
                            // This flag decides which path sendRunnable takes for later batches.
                            controllingDevice = true;
                            adapter.setSelectedIndex(position);
                            levelSlider.setOnState(false);
                            powerSlider.setOnState(false);
                            powerButton.setImageDrawable(getDrawable(R.drawable.power_button_off));
                            level= 0;
                            power= 0;
                            lightBulbIcon.setImageDrawable(getDrawable(R.drawable.light_icon_off));
                            fanIcon.setImageDrawable(getDrawable(R.drawable.fan_icon_off));
                            levelText.setText("OFF");
                            levelText.setTextSize(26);
                            powerText.setText(power + "%");
                            didSelectNewDevice(deviceObject);

                        }
                    } else {
                        final GroupObject groupObject = controllerObject.getGroup();
                        if (groupObject != null) {
                            controllingDevice = false;
                            adapter.setSelectedIndex(position);
                            levelSlider.setOnState(false);
                            powerSlider.setOnState(false);
                            powerButton.setImageDrawable(getDrawable(R.drawable.power_button_off));
                            level= 0;
                            power= 0;
                            lightBulbIcon.setImageDrawable(getDrawable(R.drawable.light_icon_off));
                            fanIcon.setImageDrawable(getDrawable(R.drawable.fan_icon_off));
                            levelText.setText("OFF");
                            levelText.setTextSize(26);
                            powerText.setText(power + "%");
                            didSelectNewGroup(groupObject);
                        }
                    }

                } else if (position == 0) {
                    bottomSheet.show();

                }
            }
        });

        awaitingChanged = new JSONObject();
        // Called when the level slider settles. With control available, a positive result sets
        // level and queues wind and windSpeed in breeze mode, or fanOn and fanSpeed otherwise; a
        // non-positive result turns the fan off except in breeze mode. Without control, only the
        // label follows the slider and an offline toast shows, so nothing is queued.
        levelSlider.setmLevelCompletion(new LevelSlider.LevelSetCompletionHandler() {
            @Override
            public void levelHasBeenSet(int num, boolean positive) {
                if (ShadowManager.getInstance().getCanControl()) {
                    if (positive) {
                        level = num;
                        if (isNature) {
                            levelText.setText("Breeze\nLV"+(level / 2));
                            levelText.setTextSize(18);
                            try {
                                awaitingChanged.put("wind", true);
                                // Integer division halves the slider level; for example, level 5
                                // gives windSpeed 2 and the label Breeze LV2.
                                awaitingChanged.put("windSpeed", level / 2);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            levelText.setText("LV" + level);
                            levelText.setTextSize(26);
                            try {
                                awaitingChanged.put("fanOn", true);
                                awaitingChanged.put("fanSpeed", level);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        fanIcon.setImageDrawable(getDrawable(R.drawable.fan_icon_active));
                    } else {
                        // In breeze mode, sliding to off changes nothing and queues nothing.
                        if (!isNature) {
                            levelSlider.setOnState(false);
                            setLevelOffui();
                            try {
                                awaitingChanged.put("fanOn", false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // A send is posted only when none is pending; otherwise these keys ride on the
                    // send already scheduled.
                    if (!sendActive) {
                        sendActive = true;
                        myHandler.postDelayed(sendRunnable, sendDelay);
                    }
                    checkAllStates();
                } else {
                    if (positive) {
                        if (isNature) {
                            levelText.setText("Breeze\nLV"+num/2);
                            levelText.setTextSize(18);
                        } else {
                            levelText.setText("LV"+num);
                            levelText.setTextSize(26);
                        }
                    } else {
                        if (!isNature) {
                            levelText.setText("OFF");
                            levelText.setTextSize(26);
                        }
                    }
                    toastOfflineMsg();
                }
            }
        });
        // Acts only when the value changed from power. 0 queues lightOn false, and any other value
        // queues lightOn true plus brightness. When a G device reaches 100 on the main page and
        // the tip is not opted out, the send waits for the tip dialog: confirming sends, and
        // cancelling turns the slider off without starting a send.
        powerSlider.setmPowerCompletion(new PowerSlider.PowerSetCompletionHandler() {
            @Override
            public void powerHasBeenSet(int num, boolean positive) {
                Log.d("MainActivity", "powerHasBeenSet: newPower="+num);
                if (ShadowManager.getInstance().getCanControl()) {
                    if (num != power) {
                        power = num;
                        powerText.setText(power + "%");

                        lightBulbIcon.setImageDrawable(getDrawable(R.drawable.light_icon));
                        if (power == 0){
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

                        if (power == 100 && mIsGDevice && !PrefUtils.readBoolean("key_uvc_tip_not_ask")
                                && isOnMainPage()) {
                            showUVCTipDialog((dialog, which) -> {
                                performSlidePower();
                                checkAllStates();
                                dialog.dismiss();
                            }, (dialog, which) -> {
                                powerSlider.setOnState(false);
                                dialog.dismiss();
                                checkAllStates();
                            });
                            return ;
                        }
                        performSlidePower();
                        checkAllStates();
                    }
                } else {
                    powerText.setText(num + "%");
                    toastOfflineMsg();
                }
            }

            @Override
            public void powerUpLatest(int num, boolean positive) {
                power = num;
                //Resend the latest power value after a delay
                myHandler.postDelayed(resendRunnable, 1500);
            }
        });

        String deviceModel = Build.MODEL;
        String deviceBrand = Build.BRAND;
        Log.d("MainActivity", "Device MODEL: " + deviceModel);
        Log.d("MainActivity", "Device BRAND: " + deviceBrand);
        // The first user info check runs 32 minutes after creation and then repeats on that
        // interval.
        myHandler.postDelayed(fedRunnable, updateFedDelay);
        Log.d("MainActivity", "onCreate Done");
        // update fedId if the provider is not valid
        if (WacUserManager.getInstance().isProviderValid()) {
            Log.d("MainActivity", "fedId issue : did not need update fedId=" + WacUserManager.getInstance().getFedId() + ", email=" + WacUserManager.getInstance().getEmail()
                    + ", userName=" + WacUserManager.getInstance().getUsername());
            initData();
        } else {
            Log.d("MainActivity", "fedId issue : need to update fedId and start update");
            WacUserManager.getInstance().checkUserInfo(this, new Consumer<String>() {
                @Override
                public void accept(String s) throws Exception {
                    Log.d("MainActivity", "fedId issue : update fedId over and initData, fedId=" + WacUserManager.getInstance().getFedId() + ", email="
                            + WacUserManager.getInstance().getEmail() + ", userName=" + WacUserManager.getInstance().getUsername());
                    WacUserManager.getInstance().setProviderStatus(true);
                    initData();
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    WacUserManager.getInstance().setProviderStatus(false);
                }
            });
        }

        // Each time the network reports connected, the current device or group is selected again,
        // so its state is checked afresh.
        ConnectionStateMonitor mConnectionLiveData = new ConnectionStateMonitor(MyApplication.getContext(), true);
        mConnectionLiveData.observe(this, new Observer<NetworkInfo>() {
            @Override
            public void onChanged(NetworkInfo networkInfo) {
                if ((networkInfo != null) && (networkInfo.isConnected())) {
                    if (currentControlledDevice != null) {
                        didSelectNewDevice(currentControlledDevice);
                    } else if (currentControlledGroup != null){
                        didSelectNewGroup(currentControlledGroup);
                    }

                }
            }
        });

        PrefUtils.writeBoolean("FirmwareUpdateIsOpen", true);
    }

    /**
     * Wires the controls to their handlers. The direction image and fan switch share one handler,
     * as do the sleep label and timer icon and the wind image and label. The away icon only offers
     * to turn away mode off, while the away image toggles it.
     */
    private void initAction() {
        //set action of buttons
        fanDirection.setOnClickListener(this::didSelectFanSwitch);
        fanSwitch.setOnClickListener(this::didSelectFanSwitch);
        powerButton.setOnClickListener(this::didClickPowerButton);
        lightBulbIcon.setOnClickListener(this::didSelectBulbIcon);
        sleepTimerTextView.setOnClickListener(this::didClickSleepTimer);
        sleepButton.setOnClickListener(this::didClickSleepTimer);
        controllerButton.setOnClickListener(this::didClickAMenuButton);
        groupButton.setOnClickListener(this::didClickAMenuButton);
        scheduleButton.setOnClickListener(this::didClickAMenuButton);
        settingsButton.setOnClickListener(this::didClickAMenuButton);
        mNatural_wind.setOnClickListener(this::didClickNaturalWind);
        mTv_natural_wind.setOnClickListener(this::didClickNaturalWind);
        mIv_away_mode.setOnClickListener(this::didClickAwayModeButton);
        awayModeIcon.setOnClickListener(view -> {
            turnOffAwayMode();

        });
        //set the sheet button click action
        addDevice.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                didClickAddDevice();
            }
        });
        inviteCode.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                didClickInviteCode();
            }
        });
        cancelSheet.setOnClickListener(this::didClickCancel);
        fanIcon.setOnClickListener(this::didSelectFanIcon);
    }

    /**
     * Finds the views, builds the bottom sheet, and chooses the list layout: a one-column grid on
     * tablets, a horizontal list on phones. It then sets neutral starting values and sizes the
     * menu frame in its closed state.
     */
    private void initView() {
        deviceRecycler = findViewById(R.id.main_device_recyclerview);
        powerText = findViewById(R.id.main_power_textview);
        levelText = findViewById(R.id.main_level_textview);
        sleepButton = findViewById(R.id.main_sleep_image);
        currentDevice = findViewById(R.id.main_currentdevice_textview);
        levelSlider = findViewById(R.id.main_level_slider);
        powerSlider = findViewById(R.id.main_power_slider);

        mProgressBar = findViewById(R.id.main_progressbar);

        fanDirection = findViewById(R.id.main_fan_direction_image);
        fanDirection.setImageDrawable(this.getDrawable(R.drawable.mode_icon_blue));

        fanSwitch = findViewById(R.id.main_fan_switch_image);
        fanSwitch.setImageDrawable(this.getDrawable(R.drawable.switch_blue));

        powerButton = findViewById(R.id.main_power_button);
        powerButton.setImageDrawable(getDrawable(R.drawable.power_button_off));

        lightBulbIcon = findViewById(R.id.main_lightbuilb_image);
        fanIcon = findViewById(R.id.main_fan_image);

        sleepTimerTextView = findViewById(R.id.main_sleeptimer_textview);
        awayModeIcon = findViewById(R.id.main_awaymode_imageview);

        awayModeLabel = findViewById(R.id.main_awaymode_textview);

        cloudConnectionImageView = findViewById(R.id.CloudConnection);
        localConnectionImageView = findViewById(R.id.LocalConnection);

        controllerButton = findViewById(R.id.main_control_button);
        groupButton = findViewById(R.id.main_group_button);
        scheduleButton = findViewById(R.id.main_schedule_button);

        settingsButton = findViewById(R.id.main_settings_button);
        thermostatButton = findViewById(R.id.button4);
        deviceSettingsButton = findViewById(R.id.button5);
        usersButton = findViewById(R.id.button6);

        faqButton = findViewById(R.id.button2);
        awayModeButton = findViewById(R.id.button8);
        signOutButton = findViewById(R.id.button9);

        mNatural_wind = findViewById(R.id.natural_wind);
        mIv_away_mode = findViewById(R.id.iv_away_mode);
        mTv_natural_wind = findViewById(R.id.tv_natural_wind);
        mTv_away_mode = findViewById(R.id.tv_away_mode);

        bottomSheet = new BottomSheetDialog(MainActivity.this);
        bottomSheet.setCanceledOnTouchOutside(true);
        View parent = getLayoutInflater().inflate(R.layout.bottom_sheet_layout,null);
        bottomSheet.setContentView(parent);
        // The sheet peeks at 500 px, and its container is made transparent, so only the inflated
        // layout's own background shows.
        BottomSheetBehavior behavior = BottomSheetBehavior.from((View) parent.getParent());
        behavior.setPeekHeight(500);
        ((View)parent.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));

        addDevice = parent.findViewById(R.id.bottom_sheet_add_device);
        inviteCode = parent.findViewById(R.id.bottom_sheet_code);
        cancelSheet = parent.findViewById(R.id.bottom_sheet_cancel);

        mProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        setAwayModeDisableUI();

        menuFrame = findViewById(R.id.main_menu_framelayout);

        adapter = new DeviceRecyclerAdapter();

        if(isTablet(MainActivity.this)) {
            final GridLayoutManager layoutManager = new GridLayoutManager(MainActivity.this,1);
            deviceRecycler.setLayoutManager(layoutManager);
        }
        else {
            final LinearLayoutManager layoutManager = new LinearLayoutManager(MainActivity.this);
            layoutManager.setOrientation(RecyclerView.HORIZONTAL);
            deviceRecycler.setLayoutManager(layoutManager);
        }

        deviceRecycler.setAdapter(adapter);


        power = 0;
        level = 0;

        levelText.setText("OFF");
        levelText.setTextSize(26);

        powerText.setText(String.format("%s%%",power));
        currentDevice.setText("");

        secondaryFrame = findViewById(R.id.main_extra_framelayout);
        fullScreenFrame = findViewById(R.id.main_fullscreen_framelayout);

        currentExtra = 0;
        currentFullScreen = 0;

        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        // Both values are raw pixels from DisplayMetrics.
        float dpHeight = displayMetrics.heightPixels;
        float dpWidth  = displayMetrics.widthPixels;



        ConstraintSet cs = new ConstraintSet();
        ConstraintLayout cl = findViewById(R.id.main_constraint_layout);
        cs.clone(cl);

        // Closed menu size: on tablets, the width is screen height minus 88% of it (a 1600 px
        // height gives 192 px); on phones, the height is 64 dp.
        if(isTablet(MainActivity.this))
            cs.constrainWidth(R.id.main_menu_framelayout, (int) (dpHeight-(dpHeight*.88)));
        else
            cs.constrainHeight(R.id.main_menu_framelayout, PXTool.dip2px(getBaseContext(),64));
        cs.applyTo(cl);
        menuOpen = false;


    }

    /**
     * Grey icon and label mark away mode as off.
     */
    private void setAwayModeDisableUI(){
        mIv_away_mode.setImageDrawable(getDrawable(R.drawable.away_mode));
        mIv_away_mode.setColorFilter(getResources().getColor(R.color.grey));
        mTv_away_mode.setTextColor(getResources().getColor(R.color.grey));
    }

    /**
     * The select colour marks away mode as on.
     */
    private void setAwayModeEnableUI(){
        mIv_away_mode.setImageDrawable(getDrawable(R.drawable.away_mode));
        mIv_away_mode.setColorFilter(getResources().getColor(R.color.colorSelect));
        mTv_away_mode.setTextColor(getResources().getColor(R.color.colorSelect));
    }

    /**
     * Only the confirm button sends; dismissing leaves the mode unchanged.
     */
    private void turnOffAwayMode() {

        showMsgDialog(getString(R.string.away_mode),
                getString(R.string.msg_turn_off_away), (dialog, which) -> {
                    dialog.dismiss();
                    sendTurnOffAway();
                },(dialog, which) -> {
                    dialog.dismiss();
                },false, getString(R.string.turn_off),"");
    }

    private void turnOnAwayMode() {
        showMsgDialog(getString(R.string.away_mode),
                getString(R.string.msg_turn_on_away), (dialog, which) -> {
                    dialog.dismiss();
                    sendTurnOnAway();
                },(dialog, which) -> {
                    dialog.dismiss();
                },false, getString(R.string.turn_on),"");
    }

    /**
     * Sends awayModeEnabled false straight to the device's local IP and to the cloud shadow,
     * outside the batch, with empty result handlers. It then restores the controls and re-selects
     * the controller through checkForAwayModeAfterSwitch. With no device selected, nothing is
     * sent, but the UI still switches.
     */
    private void sendTurnOffAway() {
        awayModeSetting = false;
        final JSONObject awayModeOff = new JSONObject();
        try {
            awayModeOff.put("awayModeEnabled", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (currentControlledDevice != null) {
            NetworkManager.getInstance().setDataToDevice(awayModeOff, ShadowUtils.getDeviceIp(currentControlledDevice.realmGet$clientId()), null, null);
            NetworkManager.getInstance().updateShadowCloud(currentControlledDevice.realmGet$clientId(),
                    currentControlledDevice.getDeviceName(), awayModeOff,
                    shadow -> {
                    }, e -> {
                    });
        }

        checkForAwayModeAfterSwitch();
    }

    /**
     * Same dual send with true, then applies the away look through checkForAwayMode, which does
     * not re-select anything.
     */
    private void sendTurnOnAway() {
        awayModeSetting = true;

        final JSONObject awayModeOn = new JSONObject();

        try {
            awayModeOn.put("awayModeEnabled",true);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (currentControlledDevice != null) {
            NetworkManager.getInstance().setDataToDevice(awayModeOn, ShadowUtils.getDeviceIp(currentControlledDevice.realmGet$clientId()), null, null);
            NetworkManager.getInstance().updateShadowCloud(currentControlledDevice.realmGet$clientId(), currentControlledDevice.getDeviceName(), awayModeOn, shadow -> {

            }, e -> {

            });
        }
        checkForAwayMode();
    }

    /**
     * Shared entry for the power paths; it starts the batch timer unless one is already pending.
     */
    private void performSlidePower() {
        if(sendActive) return;       //if already active return

        sendActive = true;
        myHandler.postDelayed(sendRunnable, sendDelay);
    }

    /**
     * Makes sure a ToCloudLogObject with logIndex 0 exists, creating an empty one on first run. A
     * transaction is begun only if none is open and committed only if one is open.
     */
    private void initCloudLog(Realm realm) {
        ToCloudLogObject tcLogObj = realm.where(ToCloudLogObject.class).equalTo("logIndex",0).findFirst();
        if(tcLogObj == null) {
            tcLogObj = new ToCloudLogObject(0,"","",0L);
            if(!realm.isInTransaction()) realm.beginTransaction();
            realm.copyToRealmOrUpdate(tcLogObj);
            if(realm.isInTransaction()) realm.commitTransaction();
        }

    }

    /**
     * On first run for the current email, creates the usage record with counters at zero and the
     * next reset at local midnight tomorrow. For example, a run at 15:20 on day D gives a start
     * time of D+1 00:00:00.000.
     */
    private void initUseTime(Realm realm) {
        String currentUserEmail = WacUserManager.getInstance().getEmail();
        UseTimeObject useTime = realm.where(UseTimeObject.class).equalTo("email",currentUserEmail).findFirst();
        if(useTime == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE,1);

            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            long resetTimeInMillis = calendar.getTimeInMillis();

            useTime = new UseTimeObject(currentUserEmail,resetTimeInMillis,0L,0L,false,false);

            if(!realm.isInTransaction()) realm.beginTransaction();
            realm.copyToRealmOrUpdate(useTime);
            realm.commitTransaction();
        }
    }

    /**
     * Binds the update service, whose callbacks refresh the list later, and fetches devices and
     * groups now.
     */
    private void initData() {
        bindService(new Intent(this, UpdateDataService.class), mServiceConnection, BIND_AUTO_CREATE);
        getAllDevices();
    }

    /**
     * Fetches devices and groups and saves them. setDeviceList runs on success and on failure
     * alike, so the list shows whatever Realm holds. Shared devices are requested alongside.
     */
    private void getAllDevices() {
        if (mCompositeDisposable != null) {
            mCompositeDisposable.add(NetworkManager.getInstance().getDevicesAndGroupsWithDevicesToSave(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {
                    setDeviceList();
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    setDeviceList();
                }
            }));
        }

        getAllSharedDevices();
    }

    /**
     * Rebuilds the list from Realm and auto-selects the first controller, adapter position 1,
     * unless away mode is set. It returns early when finishing, because the callback can arrive
     * late.
     */
    public void setDeviceList() {
        if (this.isFinishing()) {
            return;
        }

        //check for saved controller

        Realm realm = Realm.getDefaultInstance();
        allControllerObjects = realm.copyFromRealm( realm.where(ControllerObject.class).findAll());
        // An empty list or away mode leaves nothing selected and hides the spinner.
        if (allControllerObjects.size() > 0 && !awayModeSetting) {
            final ControllerObject savedController = allControllerObjects.get(0);
            adapter.setSelectedIndex(1);
            if (savedController.getDevice() != null) {
                final DeviceObject device = savedController.getDevice();
                // A device without a client id is not selected, although position 1 has already
                // been highlighted above.
                if (!TextUtils.isEmpty(device.getClientId())) {
                    controllingDevice = true;
                    didSelectNewDevice(device);
                }
            }
            else {
                final GroupObject group = savedController.getGroup();
                if (group != null) {
                    controllingDevice = false;
                    didSelectNewGroup(group);
                }
            }
        }
        else  {
            mProgressBar.setVisibility(View.INVISIBLE);
            adapter.setSelectedIndex(-1);
        }
        adapter.setAllDevices(allControllerObjects);
        adapter.notifyDataSetChanged();
    }

    /**
     * Static, so it holds no reference to the activity. A download that ends after the activity is
     * gone can still retry without touching views.
     *
     * Failure is retried by passing the same count, url and version back to
     * attemptToDownloadFirmware2; success only logs. Because this class is static, the method it
     * calls has to be static as well.
     */
    private static class DownloadTaskComplete implements DownloadTask.DownloadComplete {

        /**
         * count is already one higher than the attempt that created this callback, so a retry
         * moves toward the limit.
         */
        int count;
        String url;
        String version;

        DownloadTaskComplete(int c, String u, String v) {
            count = c;
            url = u;
            version = v;
        }

        @Override
        public void onCompletion(boolean success) {
            if (success) {
                Log.d("MainActivity", "onCompletion: Successful");
            } else {
                Log.d("MainActivity", "onCompletion: Failed");
                attemptToDownloadFirmware2(count, url, version);
            }
        }
    }

    /**
     * Makes sure the Firmware folder under the app files exists; mkdir's result is ignored, so an
     * existing folder is fine. It then asks the cloud for the latest versions, and the answer
     * lands in mGetLatestFwCompletion. Called on every resume.
     */
    public void checkToSeeIfFirmwareIsDownloaded() {

        String folderPath = MyApplication.getContext().getFilesDir().toString() + "/Firmware";
        File folder = new File(folderPath);
        folder.mkdir();

        NetworkCenter.getLatestFWVers(mGetLatestFwCompletion);
    }

    /**
     * Starts one attempt while count < 10 and returns its task, or null past the limit. For
     * example, starting at 0, the attempts use counts 0 to 9; the tenth failure calls with 10,
     * which returns null, so ten attempts in all.
     */
    public static DownloadTask attemptToDownloadFirmware2(int count, String url, String version) {

        DownloadTask downloadTask = null;
        // retry the download up to 10 times
        if (count < 10) {
            DownloadTaskComplete downloadTaskComplete = new DownloadTaskComplete(count + 1, url, version);
            downloadTask = new DownloadTask(downloadTaskComplete);
            downloadTask.execute(url, version);
        }
        return downloadTask;
    }

    public void openBonjourList() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack("BonjourListFragment");
        transaction.replace(R.id.main_extra_framelayout, BonjourListFragment.newInstance());
        transaction.commit();
    }

    /**
     * When awayModeSetting is true, applies the away look: the away background, the power button,
     * connection icons and texts hidden, both sliders off, and every control greyed and disabled.
     * When false, it restores visibility and enables the controls, but leaves the images for the
     * next shadow update.
     */
    public void checkForAwayMode()
    {
        ConstraintLayout cl = findViewById(R.id.main_constraint_layout);

        if(awayModeSetting) {
            cl.setBackground( getDrawable(R.drawable.away_mode_background));
            powerButton.setVisibility( View.GONE);
            cloudConnectionImageView.setVisibility(View.GONE);
            localConnectionImageView.setVisibility(View.GONE);
            lightBulbIcon.setImageDrawable(getDrawable(R.drawable.light_icon_off));
            lightBulbIcon.setEnabled(false);
            fanIcon.setImageDrawable(getDrawable(R.drawable.fan_icon_off));
            fanIcon.setEnabled(false);
            powerSlider.setOnState(false);
            levelSlider.setOnState(false);
            powerText.setVisibility( View.GONE);
            levelText.setVisibility( View.GONE);
            mProgressBar.setVisibility(View.INVISIBLE);
            sleepTimerTextView.setTextColor(Color.GRAY);
            sleepTimerTextView.setText("Sleep Off");
            sleepButton.setEnabled(false);
            fanSwitch.setEnabled(false);
            if(mNatural_wind.getVisibility()==View.VISIBLE){
                mNatural_wind.setEnabled(false);
                mTv_natural_wind.setEnabled(false);
                mTv_natural_wind.setTextColor(Color.GRAY);
            }
            mNatural_wind.setImageDrawable(getDrawable(R.drawable.wind_icon));
            mNatural_wind.setColorFilter(getGreyFilter(0));
            fanSwitch.setImageDrawable(getDrawable(R.drawable.switch_grey));
            fanDirection.setImageDrawable(getDrawable(R.drawable.mode_icon_gray));

            awayModeLabel.setVisibility(View.VISIBLE);

            sleepButton.setImageDrawable(getDrawable(R.drawable.timer_icon_grey));
            setControlViewEnable(false);
            setAwayModeEnableUI();
        }
        else {
            cl.setBackground(getDrawable(R.drawable.background_gradient));
            powerButton.setVisibility(View.VISIBLE);
            cloudConnectionImageView.setVisibility(View.VISIBLE);
            localConnectionImageView.setVisibility(View.VISIBLE);
            powerText.setVisibility(View.VISIBLE);
            levelText.setVisibility(View.VISIBLE);
            setControlViewEnable(true);
            awayModeLabel.setVisibility(View.GONE);
            setAwayModeDisableUI();
        }
    }

    /**
     * The away branch matches checkForAwayMode. The off branch also resets the sleep label and fan
     * images, then re-selects the previous device or group, or else the first saved controller, so
     * its shadow is fetched again.
     */
    public void checkForAwayModeAfterSwitch()
    {
        final ConstraintLayout cl = findViewById(R.id.main_constraint_layout);

        if(awayModeSetting) {
            cl.setBackground( getDrawable(R.drawable.away_mode_background));
            powerButton.setVisibility( View.GONE);
            cloudConnectionImageView.setVisibility(View.GONE);
            localConnectionImageView.setVisibility(View.GONE);
            lightBulbIcon.setImageDrawable(getDrawable(R.drawable.light_icon_off));
            lightBulbIcon.setEnabled(false);
            fanIcon.setImageDrawable(getDrawable(R.drawable.fan_icon_off));
            fanIcon.setEnabled(false);
            powerSlider.setOnState(false);
            levelSlider.setOnState(false);
            powerText.setVisibility( View.GONE);
            levelText.setVisibility( View.GONE);
            mProgressBar.setVisibility(View.INVISIBLE);
            sleepTimerTextView.setTextColor(Color.GRAY);
            sleepTimerTextView.setText("Sleep Off");
            sleepButton.setEnabled(false);
            fanSwitch.setEnabled(false);
            if(mNatural_wind.getVisibility()==View.VISIBLE){
                mNatural_wind.setEnabled(false);
                mTv_natural_wind.setEnabled(false);
                mTv_natural_wind.setTextColor(Color.GRAY);
            }
            mNatural_wind.setImageDrawable(getDrawable(R.drawable.wind_icon));
            mNatural_wind.setColorFilter(getGreyFilter(0));
            fanSwitch.setImageDrawable(getDrawable(R.drawable.switch_grey));
            fanDirection.setImageDrawable(getDrawable(R.drawable.mode_icon_gray));

            awayModeLabel.setVisibility(View.VISIBLE);
            sleepButton.setImageDrawable(getDrawable(R.drawable.timer_icon_grey));
            setControlViewEnable(false);
            setAwayModeEnableUI();
        }
        else {
            // Away mode off: restore the controls and the controller
            cl.setBackground(getDrawable(R.drawable.background_gradient));
            powerButton.setVisibility(View.VISIBLE);
            cloudConnectionImageView.setVisibility(View.VISIBLE);
            localConnectionImageView.setVisibility(View.VISIBLE);
            lightBulbIcon.setEnabled(true);
            fanIcon.setEnabled(true);
            powerText.setVisibility(View.VISIBLE);
            levelText.setVisibility(View.VISIBLE);
            sleepTimerTextView.setTextColor(Color.WHITE);
            sleepTimerTextView.setText("Sleep Off");
            sleepButton.setEnabled(true);
            fanSwitch.setEnabled(true);
            if(mNatural_wind.getVisibility()==View.VISIBLE){
                mNatural_wind.setEnabled(true);
                mTv_natural_wind.setEnabled(true);
            }
            fanSwitch.setImageDrawable(getDrawable(R.drawable.switch_blue));
            fanDirection.setImageDrawable(getDrawable(R.drawable.mode_icon_blue));
            awayModeLabel.setVisibility(View.GONE);
            setAwayModeDisableUI();
            //Set back up the controller that they were previously controlling
            if(currentControlledDevice != null){
                didSelectNewDevice(currentControlledDevice);
            }else{
                if(currentControlledGroup != null){
                    didSelectNewGroup(currentControlledGroup);
                }else if(allControllerObjects != null && allControllerObjects.size() > 0){
                    // With no previous selection, the first saved controller is adopted, assigning
                    // the selection field before re-selecting.
                    final ControllerObject savedController = allControllerObjects.get(0);
                    if (savedController.getDevice() != null) {
                        currentControlledDevice = savedController.getDevice();
                        didSelectNewDevice(currentControlledDevice);
                    } else if (savedController.getGroup() != null) {
                        currentControlledGroup = savedController.getGroup();
                        didSelectNewGroup(currentControlledGroup);
                    }
                }
            }
        }
    }

    /**
     * Runs on GroupHasBeenUpdated. It reloads the controllers, and if the selected group no longer
     * has a controller, clears it and empties the controls. A selected device is not checked here.
     */
    public void finishedGroups() {
        Realm realm = Realm.getDefaultInstance();
        allControllerObjects = realm.copyFromRealm(realm.where(ControllerObject.class).findAll());

        if(currentControlledGroup != null){
            ControllerObject controller = realm.where(ControllerObject.class).equalTo("id", this.currentControlledGroup.getGroupId()).findFirst();
            // Controllers are looked up by id, which for a group is its group id; updateDeviceList
            // uses the client id for devices.
            if(controller == null || realm.copyFromRealm(controller) == null) {
                currentControlledGroup = null;
                setControlViewEmpty();
                adapter.setSelectedIndex(-1);
            }

        }

        adapter.setAllDevices(allControllerObjects);
        adapter.notifyDataSetChanged();
        Log.d("MainActivity:", "Controller Objects updated With Groups: " + new Gson().toJson(allControllerObjects));
    }

    /**
     * Bottom menu handler. The control button clears every page and returns to the main controls.
     * The group and schedule buttons replace the extra frame with their list, skipping when that
     * list is already tracked as 1 or 2. Settings toggles the menu.
     */
    public void didClickAMenuButton(View button){

        if (button == controllerButton){
            removeAllFragments();

            FragmentManager fragmentManager = getSupportFragmentManager();
            int backStackCount = fragmentManager.getBackStackEntryCount();
            // One popBackStack call with null and POP_BACK_STACK_INCLUSIVE already pops every
            // entry; the requests are asynchronous.
            for (int i = 0; i < backStackCount; i++) {
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            if (secondaryFrame.getVisibility() == View.VISIBLE){
                secondaryFrame.setVisibility(View.GONE);

            }
            if (currentExtra != 0){
                currentExtra = 0;
                secondaryFrame.setVisibility(View.GONE);
            }
            closeMenu();
        }
        else if (button == groupButton){
            if (currentExtra != 1){
                currentExtra = 1;
                removeAllFragments();

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                int backStackCount = fragmentManager.getBackStackEntryCount();
                for (int i = 0; i < backStackCount; i++) {
                    fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                // The list page is not added to the back stack, so back from it goes through the
                // empty-stack branch of onBackPressed.
                transaction.replace(R.id.main_extra_framelayout, GroupsFragment.newInstance());
                transaction.commitAllowingStateLoss();
                // Runs the queued pops and the replace now, so the frame shows the new list when
                // it becomes visible.
                fragmentManager.executePendingTransactions();

                secondaryFrame.setVisibility(View.VISIBLE);
            }
            closeMenu();
        }
        else if (button == scheduleButton){
            if (currentExtra != 2){
                currentExtra = 2;
                removeAllFragments();

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                int backStackCount = fragmentManager.getBackStackEntryCount();
                for (int i = 0; i < backStackCount; i++) {
                    fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

                transaction.replace(R.id.main_extra_framelayout, SchedulesListFragment.newInstance());
                transaction.commitAllowingStateLoss();
                fragmentManager.executePendingTransactions();

                secondaryFrame.setVisibility(View.VISIBLE);
            }
            closeMenu();
        }
        else if (button == settingsButton){
            if (!menuOpen){
                openMenu();
            }else{
                closeMenu();
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.popBackStack();
            }
        }
    }

    /**
     * Puts SettingsFragment in the menu frame on the back stack and then animates the frame open
     * over 500 ms: to 88% of the screen width on tablets, or to 455 dp tall on phones.
     */
    private void openMenu(){
        Resources res = getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        int heightPixels = metrics.heightPixels;
        float widthPixels = metrics.widthPixels;
        menuOpen = true;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();


        transaction.replace(R.id.settings_menu_framelayout, SettingsFragment.newInstance());
        transaction.addToBackStack("SettingsFragment");
        transaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();

        if (isTablet(this)) {
            ResizeWidthAnimation a = new ResizeWidthAnimation(menuFrame, (int) (widthPixels * 0.88));
            a.setDuration(500);
            menuFrame.startAnimation(a);
        } else {
            // 455 dp converted to pixels; at a density of 3.0 this is 1365 px.
            int availableHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 455, getResources().getDisplayMetrics()));
            ResizeHeightAnimation a = new ResizeHeightAnimation(menuFrame, availableHeight);
            a.setDuration(500);
            menuFrame.startAnimation(a);
        }
    }

    /**
     * Animates the frame back to 12% of the screen width on tablets or 64 dp on phones. The
     * settings fragment is not popped here; callers pop it.
     */
    private void closeMenu(){
        if (!menuOpen){
            return;
        }

        Resources res = getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        int heightPixels = metrics.heightPixels;
        float widthPixels = metrics.widthPixels;
        menuOpen = false;

        if (isTablet(this)) {
            ResizeWidthAnimation a = new ResizeWidthAnimation(menuFrame, (int)(widthPixels - widthPixels*0.88 ));
            a.setDuration(500);
            menuFrame.startAnimation(a);
        }
        else {
            ResizeHeightAnimation a = new ResizeHeightAnimation(menuFrame, PXTool.dip2px(getBaseContext(),64.0f));
            a.setDuration(500);
            menuFrame.startAnimation(a);
        }
    }

    /**
     * Removes every fragment the manager holds in one transaction, across all frames. Back stack
     * entries are not touched, so callers pop them separately.
     */
    private void removeAllFragments(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        List<Fragment> fragmentsList = fragmentManager.getFragments();
        if(!fragmentsList.isEmpty()){
            for(Fragment fragment : fragmentsList) {
                transaction.remove(fragment);
            }
            transaction.commit();
        }
    }

    /**
     * Opens the direction picker in the full-screen frame (currentFullScreen 1), seeded with the
     * slider's hot flag. Fast taps and taps while it is open are ignored, and an offline target
     * only toasts.
     */
    public void didSelectFanSwitch(View button){
        if (OnClickUtils.isFastClick()) return;
        if (ShadowManager.getInstance().getCanControl()) {
            if (currentFullScreen != 1) {
                currentFullScreen = 1;
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.addToBackStack("SummerWinterFragment");
                transaction.replace(R.id.main_fullscreen_framelayout, SummerWinterFragment.newInstance(levelSlider.getIsHot()));
                transaction.commit();
                fullScreenFrame.setVisibility(View.VISIBLE);
            }
        } else {
            toastOfflineMsg();
        }
    }

    /**
     * Closes the picker without changing anything.
     */
    public void didClickCancelFanSwitch(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack();
        if (currentFullScreen != 0){
            currentFullScreen = 0;
            fullScreenFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the picker's choice. Summer on maps to fanDirection reverse with warm icons and the
     * hot flag, and off maps to forward. A key is queued only when the choice differs from the
     * current state, but the send timer starts in both cases.
     */
    public void didClickOKFanSwithWithOption(boolean summerOn){
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack();

        if (levelSlider.getIsHot() && !summerOn){
            fanDirection.setImageDrawable(getDrawable(R.drawable.mode_icon_blue));
            fanSwitch.setImageDrawable(getDrawable(R.drawable.switch_blue));
            levelSlider.setIsHot(false);
            try {
                awaitingChanged.put("fanDirection","forward");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (!levelSlider.getIsHot() && summerOn) {
            fanDirection.setImageDrawable(getDrawable(R.drawable.mode_icon_yellow));
            fanSwitch.setImageDrawable(getDrawable(R.drawable.warm_switch));
            levelSlider.setIsHot(true);
            try {
                awaitingChanged.put("fanDirection","reverse");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!sendActive){
            sendActive = true;
            myHandler.postDelayed(sendRunnable, sendDelay);
        }


        if (currentFullScreen != 0){
            currentFullScreen = 0;
            fullScreenFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles the fan on or off from its icon. In breeze mode neither branch queues anything,
     * though the send timer still starts.
     */
    public void didSelectFanIcon(View fanIcon){
        if (ShadowManager.getInstance().getCanControl()) {
            if (levelSlider.getIsOn()){
                if (!isNature){
                    try {
                        awaitingChanged.put("fanOn",false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    levelSlider.setOnState(false);
                    checkAllStates();
                }
            }
            else {
                if (!isNature){
                    try {
                        awaitingChanged.put("fanOn",true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    levelSlider.setOnState(true);
                    checkAllStates();
                }
            }
            if (!sendActive){
                sendActive = true;
                myHandler.postDelayed(sendRunnable, sendDelay);
            }
        } else {
            toastOfflineMsg();
        }
    }

    /**
     * Turning the light on for a G device on the main page may first show the tip dialog; turning
     * it off never does.
     */
    public void didSelectBulbIcon(View bulbIcon){
        if (!powerSlider.getIsOn()  && mIsGDevice && !PrefUtils.readBoolean("key_uvc_tip_not_ask") && isOnMainPage()) {
            showUVCTipDialog((dialog, which) -> {
                dialog.dismiss();
                performBulbIconClick();
            },(dialog, which) -> {
                dialog.dismiss();
            });
        } else {
            performBulbIconClick();
        }
    }

    /**
     * Toggles the light. For G devices, off also drops power to 0, and on sets the slider on at
     * 100; other devices just flip the on state and keep their brightness. Only lightOn is queued,
     * not brightness.
     */
    private void performBulbIconClick(){
        if (ShadowManager.getInstance().getCanControl()) {
            if (powerSlider.getIsOn()){
                try {
                    awaitingChanged.put("lightOn",false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (mIsGDevice){
                    powerSlider.setCurrentPower(0);
                }
                powerSlider.setOnState(false);
                checkAllStates();
            }
            else {
                try {
                    awaitingChanged.put("lightOn",true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (mIsGDevice){
                    powerSlider.setGStatePower(true, 100);
                }
                else {
                    powerSlider.setOnState(true);
                }
                checkAllStates();
            }
            if (!sendActive){
                sendActive = true;
                myHandler.postDelayed(sendRunnable, sendDelay);
            }
        }else {
            toastOfflineMsg();
        }
    }

    /**
     * The tip appears only for a turn-on, meaning both fan and light are off, of a G device on the
     * main page.
     */
    public void didClickPowerButton(View powerButton){
        if (!levelSlider.getIsOn()  && !powerSlider.getIsOn() && mIsGDevice
                && !PrefUtils.readBoolean("key_uvc_tip_not_ask") && isOnMainPage()) {
            showUVCTipDialog((dialog, which) -> {
                dialog.dismiss();
                performPowerClick();
            },(dialog, which) -> {
                dialog.dismiss();
            });
        } else {
            performPowerClick();
        }
    }
    /**
     * If fan and light are both off, turns both on, with a G device's light at 100; otherwise
     * turns both off. lightOn and fanOn are always queued together, and the breeze icons follow
     * the new state.
     */
    public void performPowerClick(){
        if (ShadowManager.getInstance().getCanControl()) {
            if (!levelSlider.getIsOn() && !powerSlider.getIsOn()) {
                this.powerButton.setImageDrawable(getDrawable(R.drawable.power_button_2));
                levelSlider.setOnState(true);
                if (mIsGDevice){
                    powerSlider.setGStatePower(true, 100);
                }
                else {
                    powerSlider.setOnState(true);
                }
                if (isNature){
                    setNatureOnUI();
                }
                try {
                    awaitingChanged.put("lightOn",true);
                    awaitingChanged.put("fanOn",true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                this.powerButton.setImageDrawable(getDrawable(R.drawable.power_button_off));
                levelSlider.setOnState(false);
                levelText.setTextSize(26f);
                powerSlider.setOnState(false);
                if (isNature){
                    setNatureOffUI();
                }
                try {
                    awaitingChanged.put("lightOn",false);
                    awaitingChanged.put("fanOn",false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (!sendActive){
                sendActive = true;
                myHandler.postDelayed(sendRunnable, sendDelay);
            }

            checkAllStates();
        } else {
            toastOfflineMsg();
        }
    }


    @Override
    protected void onResume() {
        // readyForResume runs before service updates are switched back on.
        super.onResume();
        isOnResume = true;
        readyForResume();
        if (mIService != null){
            mIService.setUpdateEnable(true);
        }
    }

    /**
     * Service tick handler. It polls the selected device or group locally when local control is
     * available, through the cloud otherwise, or shows both disconnected icons. It is skipped
     * while a new device's first check runs, and with no selection it empties the controls.
     */
    private void updateDeviceStatus(){
        if (isExecutingControl){
            return;
        }

        if (currentControlledDevice != null) {
            if(ShadowManager.getInstance().getLocalControl()) {
                ShadowManager.getInstance().getShadowLocal(currentControlledDevice.getClientId(), ShadowUtils.getDeviceIp(currentControlledDevice.realmGet$clientId()), mDeviceStateListener);
            } else if(ShadowManager.getInstance().getCloudControl()) {
                ShadowManager.getInstance().checkDeviceOnCloud(currentControlledDevice.realmGet$clientId(), mDeviceStateListener);
            } else {
                cloudConnectionImageView.setImageResource(R.drawable.cloud_slash);
                localConnectionImageView.setImageResource(R.drawable.lan_slash);
            }
        } else if (currentControlledGroup != null){
            if(ShadowManager.getInstance().getLocalControl()) {
                // Under local control, a group is polled with every IP and client id ShadowManager
                // knows, both locally and through the cloud.
                ShadowManager.getInstance().getShadowLocalIps(ShadowManager.getInstance().getAllIpsWithClientId(), mGroupsStateListener);
                ShadowManager.getInstance().checkGroupOnCloud(ShadowManager.getInstance().getAllClientIds(), mGroupsStateListener);

            } else if(ShadowManager.getInstance().getCloudControl()) {
                ShadowManager.getInstance().checkGroupOnCloud(getGroupDeviceIds(currentControlledGroup), mGroupsStateListener);
            } else {
                cloudConnectionImageView.setImageResource(R.drawable.cloud_slash);
                localConnectionImageView.setImageResource(R.drawable.lan_slash);
            }

        } else {
            setControlViewEmpty();
        }
    }

    /**
     * Per-resume work: sets orientation, checks firmware versions, stamps StartSaveLogTime in
     * WACPreferences, fetches the log switch state, cancels pending log uploads and rolls the
     * daily usage counter.
     */
    private void readyForResume(){
        setOrientation();

        checkToSeeIfFirmwareIsDownloaded();

        long currentTime = System.currentTimeMillis();
        SharedPreferences prefs = this.getSharedPreferences("WACPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("StartSaveLogTime", currentTime);
        editor.apply();

        NetworkCenter.downloadCloudLogSwitchStateFromS3();

        myHandler.removeCallbacks(sendLogToCloudRunnable);

        resumeForUseTime();
    }

    /**
     * Daily roll-over. Once the current time passes startTime, a day with at least 4 uses adds one
     * to dayCount while it is below 7; the use count then resets and startTime moves to the next
     * midnight. For example, dayCount 6 with useCount 5 gives dayCount 7, so the next batch send
     * shows the rate dialog.
     */
    private void resumeForUseTime(){
        Realm realm = Realm.getDefaultInstance();
        UseTimeObject useTimeObject = realm.where(UseTimeObject.class).findFirst();
        if(useTimeObject != null){
            useTimeObject = realm.copyFromRealm(useTimeObject);
            long startTime = useTimeObject.getStartTime();
            long dayCount = useTimeObject.getDayCount();
            long useCount = useTimeObject.getUseCount();

            long currentTime = Calendar.getInstance().getTimeInMillis();
            // Before startTime nothing changes, so repeated resumes on the same day keep counting.
            if(currentTime >= startTime){
                if(dayCount < 7 && useCount >= 4){
                    dayCount = dayCount + 1;
                    useTimeObject.setDayCount(dayCount);
                }
                useTimeObject.setUseCount(0L);
                Calendar nextDay = Calendar.getInstance();
                nextDay.add(Calendar.DAY_OF_MONTH, 1);
                nextDay.set(Calendar.HOUR_OF_DAY, 0);
                nextDay.set(Calendar.MINUTE, 0);
                nextDay.set(Calendar.SECOND, 0);
                nextDay.set(Calendar.MILLISECOND, 0);
                useTimeObject.setStartTime(nextDay.getTimeInMillis());

                if(!realm.isInTransaction()){
                    realm.beginTransaction();
                }
                realm.copyToRealmOrUpdate(useTimeObject);
                realm.commitTransaction();
            }
        }

    }

    /**
     * Sets the connection icons from ShadowManager's flags, then fetches devices. updateDeviceList
     * runs on success and failure alike.
     */
    private void getDevicesFromCloud(){
        mProgressBar.setVisibility(View.INVISIBLE);
        localConnectionImageView.setVisibility(View.VISIBLE);
        cloudConnectionImageView.setVisibility(View.VISIBLE);
        if(ShadowManager.getInstance().getCloudControl()) {
            cloudConnectionImageView.setImageResource(R.drawable.cloud);
        } else {
            cloudConnectionImageView.setImageResource(R.drawable.cloud_slash);
        }
        if(ShadowManager.getInstance().getLocalControl()) {
            localConnectionImageView.setImageResource(R.drawable.lan);
        } else {
            localConnectionImageView.setImageResource(R.drawable.lan_slash);
        }
        if (mCompositeDisposable != null) {
            mCompositeDisposable.add(
                    NetworkManager.getInstance().getDevices(new Consumer<GetDevicesResponse>() {
                        @Override
                        public void accept(GetDevicesResponse response) throws Exception {
                            updateDeviceList();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable e) throws Exception {
                            updateDeviceList();
                        }
                    })
            );
        }
    }

    /**
     * Reloads controllers from Realm and finds the selection again by id. The selected device or
     * group is replaced with its fresh copy, or cleared when it has gone. Its position is then
     * highlighted, or the controls are emptied when nothing is left.
     */
    public void updateDeviceList() {
        if (isFinishing()) {
            return;
        }

        Log.d("MainActivity", "getDevicesFromCLoud over");

        Realm localRealm = Realm.getDefaultInstance();
        allControllerObjects = localRealm.copyFromRealm(localRealm.where(ControllerObject.class).findAll());
        adapter.setAllDevices(allControllerObjects);

        ControllerObject controller = null;
        if (currentControlledDevice != null) {
            controller = localRealm.where(ControllerObject.class).equalTo("id", currentControlledDevice.realmGet$clientId()).findFirst();
            if (controller != null) {
                controller = localRealm.copyFromRealm(controller);
                currentControlledDevice = controller.getDevice();
                currentDevice.setText(currentControlledDevice.getDeviceName());
            } else {
                currentControlledDevice = null;
            }
        } else if (currentControlledGroup != null) {
            controller = localRealm.where(ControllerObject.class).equalTo("id", currentControlledGroup.getGroupId()).findFirst();
            if(controller != null){
                controller = localRealm.copyFromRealm(controller);
                currentControlledGroup = controller.getGroup();
                currentDevice.setText(currentControlledGroup.getGroupName());
            }else{
                currentControlledGroup = null;
            }
        }

        // Index 0 of the adapter is the "disconnected" entry, so list positions are shifted by one
        if (controller != null) {
            // A match at list index 2 highlights adapter position 3.
            for (int i = 0; i < allControllerObjects.size(); i++) {
                ControllerObject current = allControllerObjects.get(i);
                if (controller.getId().equals(current.getId())) {
                    adapter.setSelectedIndex(i + 1);
                    break;
                }
            }
        }

        if (currentControlledDevice == null && currentControlledGroup == null){
            adapter.setSelectedIndex(-1);
            setControlViewEmpty();
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * B: fields
     */
    private void checkToShowRateDialog() {
        // Runs after each batch send. It counts uses up to 10 per day, storing nothing once the
        // next count would pass 10; for example, 10 becomes 11 and is not saved. When dayCount has
        // reached 7 and like is false, it resets dayCount to 0 and shows the rate dialog.
        Realm realm = Realm.getDefaultInstance();
        UseTimeObject useTimeObject = realm.where(UseTimeObject.class).findFirst();
        if(null != useTimeObject){
            UseTimeObject useTimeObject1 = realm.copyFromRealm(useTimeObject);
            long useCount = useTimeObject1.getUseCount();
            boolean like = useTimeObject1.getLike();
            long dayCount = useTimeObject1.getDayCount();
            long l = useCount + 1;
            if(l <=10){
                useTimeObject1.setUseCount(l);
                if(!realm.isInTransaction()){
                    realm.beginTransaction();
                }
                realm.copyToRealmOrUpdate(useTimeObject1);
                if(realm.isInTransaction()){
                    realm.commitTransaction();
                }
                Log.d("MainActivity", "run: count="+l);
            }
            // dayCount is reset before the dialog shows, so the next prompt needs seven more
            // qualifying days.
            if(dayCount==7&&!like){
                Log.d("MainActivity", "pop rateDialog ,,,run: dayCount "+dayCount+",useCount="+l);
                if(!realm.isInTransaction()){
                    realm.beginTransaction();
                }
                useTimeObject1.setDayCount(0);
                realm.copyToRealmOrUpdate(useTimeObject1);
                if(realm.isInTransaction()){
                    realm.commitTransaction();
                }
                if (rateDialogFragment == null) {
                    rateDialogFragment = RateDialogFragment.getInstance();
                }
                if(!rateDialogFragment.isAdded()){
                    rateDialogFragment.show(getSupportFragmentManager(),"ratedialog");
                }
            }
        }

    }

    /**
     * E: fields
     */

    /**
     * B: Lifecycle
     */

    private void setOrientation() {
        // Tablets are fixed to landscape and phones to portrait, matching the layout chosen in
        // onCreate.
        if(isTablet(this)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }


    /**
     * Both conditions must hold: AppUtils.isNotLargePhone and a screen size class of LARGE or
     * bigger.
     */
    private boolean isTablet(Context context) {
        return (AppUtils.isNotLargePhone())&&(context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * B: Handle select new target
     */
    public void didSelectNewGroup(GroupObject groupObject) {
        disableAway();
        currentControlledDevice = null;
        currentControlledGroup = groupObject;
        connecting = true;
        isNature = false;
        levelSlider.setIsNature(false);
        mProgressBar.setVisibility(View.VISIBLE);
        currentDevice.setText("");
        if (groupObject.getDevices() != null && groupObject.getDevices().size() > 0) {
            getShadowDelay = minutes;
            ShadowManager.getInstance().checkGroup(getGroupDeviceIds(groupObject), mGroupsStateListener);
        } else {
            connecting = false;
            setControlViewEmpty();
            currentDevice.setText(groupObject.getGroupName());
            if (isOnMainPage()){
                toastMsg(getString(R.string.the_group_no_devices));
            }
        }

    }

    /**
     * Switches the selection to a device. isExecutingControl stays true until updatesWithShadow
     * runs, which blocks the service polls. The once-per-device flags for the time zone send and
     * the lamp reminder are cleared here.
     */
    public void didSelectNewDevice(DeviceObject deviceObject) {
        isSendTime = false;
        mIsShowUVCBugDialog = false;

        disableAway();
        isExecutingControl = true;
        currentControlledDevice = deviceObject;
        currentControlledGroup = null;
        connecting = true;
        isNature = false;
        levelSlider.setIsNature(false);
        this.mProgressBar.setVisibility(View.VISIBLE);
        getShadowDelay = minutes;
        localConnectionImageView.setVisibility(View.VISIBLE);
        cloudConnectionImageView.setVisibility(View.VISIBLE);
        Log.d("MainActivity", "didSelectNewDevice: start checkOnLocalNetwork");
        currentDevice.setText(deviceObject.realmGet$deviceName());
        ShadowManager.getInstance().checkDevice(deviceObject.realmGet$clientId(), mDeviceStateListener);
    }

    /**
     * GONE rather than INVISIBLE, so the toggle takes no space when hidden.
     */
    private void visibleAwayMode(boolean isVisible) {
        int viewVisible = isVisible ? View.VISIBLE : View.GONE;
        mIv_away_mode.setVisibility(viewVisible);
        mTv_away_mode.setVisibility(viewVisible);
    }

    /**
     * E: Handle select new target
     */

    /**
     * B: Shadow Reflecting
     */

    public synchronized void updatesWithShadow(String clientId) {
        // Cleared even when the shadow is missing, so service polling resumes in every case.
        isExecutingControl = false;
        DeviceShadow shadow = Realm.getDefaultInstance().where(DeviceShadow.class).equalTo("clientId", clientId).findFirst();
        setControlViewEnable(true);
        if (shadow != null) {
            this.mProgressBar.setVisibility(View.INVISIBLE);

            String firmware = shadow.getFirmwareVersion();
            String fwType = FwUtils.getFwType(firmware);
            powerSlider.setOnState(shadow.realmGet$lightOn());
            levelSlider.setOnState(shadow.realmGet$fanOn());
            if (UVCUtils.isGdevice(shadow)) {
                mIsGDevice = true;
                visibleAwayMode(false);
                powerSlider.setisGDevice(true);
                // G devices show only 0 or 100, following the light's on state.
                if (powerSlider.getIsOn()) {
                    powerSlider.setCurrentPower(100);
                } else {
                    powerSlider.setCurrentPower(0);
                }
                power = powerSlider.getPower();
            } else {
                mIsGDevice = false;
                visibleAwayMode(true);
                powerSlider.setisGDevice(false);
                powerSlider.setCurrentPower((int) shadow.realmGet$lightBrightness());
                power = powerSlider.getPower();
            }
            // Groups never show the away toggle, even after the non-G branch showed it.
            if (currentControlledGroup != null) {
                visibleAwayMode(false);
            }


            level = levelSlider.getLevel();
            // The firmware needs at least three dot-separated parts. For example, 01.00.0020
            // splits into [01, 00, 0020]; a first part of 01 sets isVsdLtd7 with tmpLtd7Version
            // 20, and a first part of 02 sets isVsdLtd8.
            if (!TextUtils.isEmpty(fwType) && !TextUtils.isEmpty(firmware) && firmware.split("\\.").length >= 3) {
                String tempFirmware[] = firmware.split("\\.");
                boolean isVsdLtd7 = tempFirmware[0].equalsIgnoreCase("01");
                boolean isVsdLtd8 = tempFirmware[0].equalsIgnoreCase("02");
                boolean isUVC = fwType.equalsIgnoreCase(FwUtils.FW_TYPE_UVC);
                int tmpLtd7Version = 0;
                if (isVsdLtd7) {
                    tmpLtd7Version = Integer.valueOf(tempFirmware[2]);
                }
                boolean isLocalConnected = ShadowManager.getInstance().getLocalControl();
                if (isLocalConnected) {
                    Log.d("MainActivity:", "########## " + clientId + " LOCAL ON");
                    localConnectionImageView.setVisibility(View.VISIBLE);
                    localConnectionImageView.setImageResource(R.drawable.lan);
                } else {
                    Log.d("MainActivity:", "########## " + clientId + " LOCAL OFF");
                    localConnectionImageView.setImageResource(R.drawable.lan_slash);
                }
                // The cloud icon is visible only when tmpLtd7Version is 18 or more, the firmware
                // starts with 02, or fwType is UVC; for example, 01.00.0017 gives 17 and the icon
                // is hidden. When visible, it shows cloud or cloud_slash by cloud control.
                if (ShadowManager.getInstance().getCloudControl()) {
                    if (tmpLtd7Version >= 18 || isVsdLtd8 || isUVC) {
                        cloudConnectionImageView.setVisibility(View.VISIBLE);
                        Log.d("MainActivity:", "########## " + clientId + " LWT ON");
                        cloudConnectionImageView.setImageResource(R.drawable.cloud);
                    } else {
                        Log.d("MainActivity:", "########## " + clientId + " LWT unsupport:" + shadow.getConnected());
                        cloudConnectionImageView.setVisibility(View.INVISIBLE);
                        cloudConnectionImageView.setImageResource(R.drawable.cloud_disable);
                    }
                } else {
                    Log.d("MainActivity:", "########## " + clientId + " LWT ERROR");
                    if (tmpLtd7Version >= 18 || isVsdLtd8 || isUVC) {
                        cloudConnectionImageView.setVisibility(View.VISIBLE);
                        cloudConnectionImageView.setImageResource(R.drawable.cloud_slash);
                    } else {
                        cloudConnectionImageView.setVisibility(View.INVISIBLE);
                    }
                }
                // Firmware starting with 01 has no breeze controls and shows plain fan speed.
                if (isVsdLtd7) {
                    mNatural_wind.setVisibility(View.GONE);
                    mTv_natural_wind.setVisibility(View.GONE);
                    if (levelSlider.getIsOn()) {
                        levelSlider.setCurrentLevel(shadow.realmGet$fanSpeed());
                        levelText.setText("LV" + shadow.realmGet$fanSpeed());
                        levelText.setTextSize(26);
                        fanIcon.setImageDrawable(getDrawable(R.drawable.fan_icon_active));
                    } else {
                        setLevelOffui();
                    }
                } else if(isVsdLtd8){
                    if(null != currentControlledDevice){
                        // Breeze controls appear only for a selected device whose shadow carries a
                        // wind value.
                        if(null != shadow.realmGet$wind()){
                            mNatural_wind.setVisibility(View.VISIBLE);
                            mTv_natural_wind.setVisibility(View.VISIBLE);
                            if("true".equalsIgnoreCase(shadow.realmGet$wind())){
                                isNature = true;
                                setNatureOnUI();
                                // Firmware exactly 02.00.0003 in breeze always shows slider level
                                // 2, labelled LV1, whatever windSpeed holds.
                                if (firmware.equalsIgnoreCase("02.00.0003")) {
                                    if (levelSlider.getIsOn()) {
                                        levelSlider.setCurrentLevel(2);
                                        levelText.setText("Breeze"+"\nLV"+1);
                                        levelText.setTextSize(18);
                                        fanIcon.setImageDrawable(getDrawable(R.drawable.fan_icon_active));
                                        fanIcon.setImageDrawable(getDrawable(R.drawable.fan_icon_active));
                                    }else {
                                        setLevelOffui();
                                    }
                                }else {
                                    if(null!=shadow.realmGet$windSpeed()){
                                        if (levelSlider.getIsOn()) {
                                            // The slider runs at twice the wind speed; for
                                            // example, windSpeed 3 becomes level 6 and is labelled
                                            // LV3.
                                            levelSlider.setCurrentLevel(Integer.valueOf(shadow.realmGet$windSpeed()) * 2);
                                            levelText.setText("Breeze"+"\nLV"+Integer.valueOf(shadow.realmGet$windSpeed()));
                                            levelText.setTextSize(18);
                                            fanIcon.setImageDrawable(getDrawable(R.drawable.fan_icon_active));
                                        }else {
                                            setLevelOffui();
                                        }
                                    }
                                }
                            }else {
                                isNature = false;
                                setNatureOffUI();
                                if (levelSlider.getIsOn()) {
                                    levelSlider.setCurrentLevel(shadow.realmGet$fanSpeed());
                                    levelText.setText("LV" + shadow.realmGet$fanSpeed());
                                    levelText.setTextSize(26);
                                    fanIcon.setImageDrawable(getDrawable(R.drawable.fan_icon_active));
                                }else {
                                    setLevelOffui();
                                }
                            }
                            // The slider learns the breeze state only in this branch; every other
                            // path keeps the false set at selection.
                            levelSlider.setIsNature(isNature);
                        }
                    }else if(null != currentControlledGroup){
                            mNatural_wind.setVisibility(View.GONE);
                            mTv_natural_wind.setVisibility(View.GONE);
                        if (levelSlider.getIsOn()) {
                            levelSlider.setCurrentLevel(shadow.realmGet$fanSpeed());
                            levelText.setText("LV" + shadow.realmGet$fanSpeed());
                            levelText.setTextSize(26);
                            fanIcon.setImageDrawable(getDrawable(R.drawable.fan_icon_active));
                        }else {
                            setLevelOffui();
                        }
                    }
                }
                // OTA offers are made only for single devices.
                if (currentControlledGroup == null) {
                    otaCheckProcess(clientId, firmware, fwType);
                }
            }
            // Breeze mode greys and disables the direction switch.
            if(isNature){
                fanSwitch.setEnabled(false);
                fanSwitch.setImageDrawable(getDrawable(R.drawable.switch_grey));
                fanDirection.setImageDrawable(getDrawable(R.drawable.mode_icon_gray));
            }else {
                // Any direction other than forward is drawn as reverse. A null direction leaves
                // the icons as they were.
                if(shadow.realmGet$fanDirection()!=null){
                    if ("forward".equalsIgnoreCase(shadow.realmGet$fanDirection())) {
                        fanDirection.setImageDrawable(getDrawable(R.drawable.mode_icon_blue));
                        fanSwitch.setImageDrawable(getDrawable(R.drawable.switch_blue));
                        levelSlider.setIsHot(false);
                    } else {
                        fanDirection.setImageDrawable(getDrawable(R.drawable.mode_icon_yellow));
                        fanSwitch.setImageDrawable(getDrawable(R.drawable.warm_switch));
                        levelSlider.setIsHot(true);
                    }
                }
            }
            if (levelSlider.getIsOn() || powerSlider.getIsOn()) {
                powerButton.setImageDrawable(getDrawable(R.drawable.power_button_2));

            } else {
                powerButton.setImageDrawable(getDrawable(R.drawable.power_button_off));
                levelText.setTextSize(26);
            }
            if (powerSlider.getIsOn()) {
                if (mIsGDevice) {
                    powerText.setText("ON");
                } else {
                    powerText.setText(power + "%");
                }
                lightBulbIcon.setImageDrawable(getDrawable(R.drawable.light_icon));
            } else {
                if (mIsGDevice) {
                    powerText.setText("OFF");
                } else {
                    powerText.setText("0%");
                }
                lightBulbIcon.setImageDrawable(getDrawable(R.drawable.light_icon_off));
            }
            // This final fan icon step overrides what the branches above drew.
            if (levelSlider.getIsOn()) {
                fanIcon.setImageDrawable(getDrawable(R.drawable.fan_icon_active));
            }else {
                setLevelOffui();
            }

            // Sleep timers, passed with isFirm103onward true, win over plain timers, which carry
            // remaining seconds; with neither set, the label shows Sleep Off.
            if (shadow.getFanSleepTimer() > 0 || shadow.getLightSleepTimer() > 0) {
                setSleepTimerLabel(true, shadow.getLightSleepTimer(), shadow.getFanSleepTimer(), true);
            } else if (shadow.getFanTimer() > 0 || shadow.getLightTimer() > 0) {
                setSleepTimerLabel(true, shadow.getLightTimer(), shadow.getFanTimer(), false);
            } else {
                setSleepTimerLabel(false, 0, 0, false);
            }

            // Away mode is read from the shadow only for a single non-G device; groups and G
            // devices always get the normal look.
            if (currentControlledGroup != null || mIsGDevice) {
                disableAway();
            } else if (currentControlledDevice != null) {
                awayModeSetting = shadow.realmGet$awayModeEnabled();
                checkForAwayMode();
            }
            // The lamp reminder needs a selected G device whose shadow marks the lamp, the main
            // page, and no reminder yet for this selection.
            if (currentControlledDevice != null && mIsGDevice && shadow.realmGet$uvcLampAtEol() && !mIsShowUVCBugDialog && isOnMainPage()) {
                mIsShowUVCBugDialog = true;
                showUVCReminderDialog(currentControlledDevice.getDeviceName(), (dialog, which) -> {
                    dialog.dismiss();
                    startActivityForResult(new Intent(this, WebviewActivity.class).putExtra("url", "https://www.fanmaker.example/locator/"), REQCODE_WEBVIEW_BUY);
                }, (dialog, which) -> dialog.dismiss());
            }
        } else {
            Log.d("MainActivity:", " The Shadow object is missing or failed to be created.....");
            setControlViewEmpty();
        }
    }

    /**
     * Restores the normal control look without changing awayModeSetting. It also hides the away
     * toggle, which updatesWithShadow shows again for non-G devices.
     */
    private void disableAway() {
        ((ConstraintLayout) findViewById(R.id.main_constraint_layout)).setBackground(getDrawable(R.drawable.background_gradient));
        powerButton.setVisibility(View.VISIBLE);
        cloudConnectionImageView.setVisibility(View.VISIBLE);
        localConnectionImageView.setVisibility(View.VISIBLE);
        powerText.setVisibility(View.VISIBLE);
        levelText.setVisibility(View.VISIBLE);
        setControlViewEnable(true);
        awayModeLabel.setVisibility(View.GONE);
        setAwayModeDisableUI();
        visibleAwayMode(false);
    }

    /**
     * Greys the wind icon and label to show breeze is off.
     */
    private void setNatureOffUI() {
        mNatural_wind.setImageDrawable(getDrawable(R.drawable.wind_icon));
        int color = getResources().getColor(R.color.grey);
        mNatural_wind.setColorFilter(color);
        mTv_natural_wind.setTextColor(color);
    }

    /**
     * Colours the wind label to show breeze is on.
     */
    private void setNatureOnUI() {
        mTv_natural_wind.setTextColor(Color.parseColor("#6fcddd"));
        mNatural_wind.setImageDrawable(getDrawable(R.drawable.wind_icon));
        mNatural_wind.setColorFilter(1);
    }

    //B logic for firmware version update
    private void otaCheckProcess(String clientId, String firmware, String fwType) {
        boolean isFileByFwType = FwUtils.isFileByFwType(fwType);
        if (!isActivityActive || isFinishing() || !isOnMainPage()){
            return;
        }
        // A null entry means no check result yet and skips the offer; false sends the device to
        // the cloud path.
        Boolean isLocal = ShadowManager.getInstance().localControlMap.get(clientId);
        if (null != isLocal && OTACheckManager.getInstance().isTimeNeedCheck(clientId)) {
            mCurrentOTAClientId = clientId;
            mCurrentFwType = fwType;
            String[] verStrArr = firmware.split("\\.");
            if (verStrArr.length >= 3 && OTACheckManager.getInstance().isNeedOTAByVer(firmware)) {
                LogUtil.d("local ="+isLocal+",clientId="+clientId+",ip ="+ShadowUtils.getDeviceIp(clientId));
                if (isLocal && isFileByFwType && OTACheckManager.getInstance().isNeedLocalOTA(firmware) && !TextUtils.isEmpty(ShadowUtils.getDeviceIp(clientId))) {
                    // The state is checked again right before the dialog, because the checks above
                    // may have taken time.
                    if (!isActivityActive || isFinishing() || mUploadTaskCompletion ==null){
                        return;
                    }
                    String deviceName = ShadowUtils.getDeviceName(clientId);
                    String localMsg;
                    if (!TextUtils.isEmpty(deviceName)) {
                        localMsg = String.format(getString(R.string.check_ota_local_format), deviceName);
                    } else {
                        localMsg = getString(R.string.check_ota_local_no_format);
                    }
                    showMsgDialog(getString(R.string.firmware_update),localMsg,(dialog, which) -> {
                        showLoading(getString(R.string.msg_updating_fw), null, false);
                        OTACheckManager.getInstance().processLocalOTA(mUploadTaskCompletion,null, ShadowUtils.getDeviceIp(clientId),fwType);
                        dialog.dismiss();
                    },(dialog, which) -> {
                        dialog.dismiss();
                    });
                } else {
                    performCloudOTA(mCurrentOTAClientId,mCurrentFwType);
                }
            }
        }
    }




    /**
     * Asks the cloud for the device's firmware info and takes the version for fwType. If it is not
     * empty, an update over the cloud is offered; confirming calls updateFwInCloud, whose result
     * is only logged.
     */
    private void performCloudOTA(String clientId,String fwType){
        NetworkManager.getInstance().getCurrentFwCloudVersion(
                clientId, response -> {
                    if (null != response) {
                        String cloudFw = FwUtils.getCurrentCloudVer(fwType, response);
                        if (!isActivityActive || isFinishing()) return;
                        if (!TextUtils.isEmpty(cloudFw)) {
                            String name = ShadowUtils.getDeviceName(clientId);
                            String title;
                            if (!TextUtils.isEmpty(name)) {
                                title = String.format(getString(R.string.check_ota_title_format), name);
                            } else {
                                title = getString(R.string.firmware_update);
                            }
                            showMsgDialog(title,
                                    getString(R.string.ota_over_cloud_tip),
                                    (dialog, which) -> {
                                NetworkManager.getInstance().updateFwInCloud(
                                        clientId, response1 -> {
                                            Log.d("MainActivity", "updateFwInCloud:success " + response1);
                                        }, error -> {
                                        });
                                dialog.dismiss();
                            },
                                    (dialog, which) -> {
                                dialog.dismiss();
                            });
                        }
                    }
                }, error -> {
                });
    }

    /**
     * True only when not finishing, resumed, and the extra frame holds no fragment. The
     * full-screen frame is not checked.
     */
    private boolean isOnMainPage() {
        if (!isFinishing()){
            Fragment currentTAgFragment = getSupportFragmentManager().findFragmentById(R.id.main_extra_framelayout);
            Log.d("MainActivity", "isOnMainPage: currentTAgFragment="+currentTAgFragment);
            if (currentTAgFragment == null && isOnResume){
                return true;
            }
        }
        return false;
    }

    //E logic for firmware version update

	public void didClickNaturalWind(View view) {
		if(OnClickUtils.isFastClick())
				return;
		if(!ShadowManager.getInstance().getCanControl()) {
			toastOfflineMsg();
			return;
		}
		isNature = !isNature;
		levelSlider.setIsNature(isNature);
		Realm realm = Realm.getDefaultInstance();
		DeviceShadow shadow = null;
		if(currentControlledDevice != null)
			shadow = realm.where(DeviceShadow.class).equalTo("clientId",
					currentControlledDevice.realmGet$clientId()).findFirst();

		if(shadow!= null)
		{
			if(isNature)
			{
				// Without a stored wind speed, the default is 1, which puts the slider at level 2.
				String windSpeedVal = "1";
				levelText.setTextSize(18);
				powerButton.setImageDrawable(getDrawable(R.drawable.power_button_2));
				levelSlider.setOnState(true);

				if(shadow.realmGet$windSpeed() != null) {
					windSpeedVal = shadow.realmGet$windSpeed();
					levelSlider.setCurrentLevel(Integer.valueOf(windSpeedVal) * 2);
					Log.d("didClickNaturalWind", "didClickNaturalWind: windSpeed="+ windSpeedVal);
					levelText.setText("Breeze\n"+"LV" + Integer.valueOf(shadow.realmGet$windSpeed()));
					fanIcon.setImageDrawable(getDrawable(R.drawable.fan_icon_active));
				}else {
					levelSlider.setCurrentLevel(2);
					levelText.setText("Breeze\nLV1");
					fanIcon.setImageDrawable(getDrawable(R.drawable.fan_icon_active));
				}

				setNatureOnUI();
				try {
					awaitingChanged.put("wind", true);
					awaitingChanged.put("windSpeed", windSpeedVal);
					awaitingChanged.put("fanOn", true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else
			{
				// Leaving breeze restores the shadow's fan speed when the fan is on, or the off
				// look otherwise; only wind false is queued.
				if(levelSlider.getIsOn())
				{
					levelText.setTextSize(26);
					levelSlider.setCurrentLevel(Integer.valueOf(shadow.realmGet$fanSpeed()));
					levelText.setText("LV" + Integer.valueOf(shadow.realmGet$fanSpeed()));
					fanIcon.setImageDrawable(getDrawable(R.drawable.fan_icon_active));
				}
				else
				{
					setLevelOffui();
				}
				setNatureOffUI();
				try {
					awaitingChanged.put("wind", false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if(sendActive == false)
			{
				sendActive = true;
				myHandler.postDelayed(sendRunnable, sendDelay);
			}
		}
	}

	/**
	 * Shared off look for the fan. It also greys the breeze controls.
	 */
	private void setLevelOffui(){
		levelText.setText("OFF");
		levelText.setTextSize(26);
		fanIcon.setImageDrawable(getDrawable(R.drawable.fan_icon_off));
		setNatureOffUI();
	}

	/**
	 * Sleep timers need local control. For a device, or a group's first member, the picker opens
	 * in the extra frame (currentFullScreen 2) after the back stack is cleared, but only if no
	 * timer is running in the shadow and the label reads Sleep Off. Otherwise a dialog offers to
	 * cancel the running timer first. With no selection, the picker opens directly.
	 */
	public void didClickSleepTimer(View view){
		if(OnClickUtils.isFastClick())
			return;
		if(!ShadowManager.getInstance().getCanControl()) {
			toastOfflineMsg();
			return;
		}
		if(!ShadowManager.getInstance().getLocalControl()){
			toastMsg("Setting sleep timer requires the Android app to be on the same Wi-Fi network as the device.");
		}else if (currentControlledDevice != null && !TextUtils.isEmpty(currentControlledDevice.getClientId())) {
			Realm realm = Realm.getDefaultInstance();
			DeviceShadow shadow = realm.where(DeviceShadow.class).equalTo("clientId", currentControlledDevice.getClientId()).findFirst();

			// && binds tighter than ||, so a missing shadow always opens the picker; otherwise all
			// four timers must be 0 or less and the label must read Sleep Off.
			if (shadow == null || shadow.getLightSleepTimer() <= 0 && shadow.getFanSleepTimer() <= 0 && shadow.getFanTimer() <= 0 && shadow.getLightTimer() <= 0 &&
					"Sleep Off".equalsIgnoreCase(sleepTimerTextView.getText().toString()))
			{
				if (currentFullScreen != 2) {
					currentFullScreen = 2;
					this.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.addToBackStack("SleepTimerFragment");
					Fragment myFragment = SleepTimerFragment.newInstance();
					transaction.replace(R.id.main_extra_framelayout, myFragment);
					transaction.commit();
					secondaryFrame.setVisibility(View.VISIBLE);
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.alter_dialog_title);
				builder.setNegativeButton("NO", null);
				builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						try {
							// Cancelling queues all four timer keys as 0 before the new picker
							// opens.
							awaitingChanged.put("lightSleepTimer", 0);
							awaitingChanged.put("fanSleepTimer", 0);
							awaitingChanged.put("lightTimer", 0);
							awaitingChanged.put("fanTimer", 0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if(sendActive == false)
						{
							sendActive = true;
							// The label is reset only when this call starts the send timer.
							setSleepTimerLabel(false, 0, 0, false);
							myHandler.postDelayed(sendRunnable, sendDelay);
						}
						if (currentFullScreen != 2) {
							currentFullScreen = 2;
							getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
							FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
							transaction.addToBackStack("SleepTimerFragment");
							Fragment myFragment = SleepTimerFragment.newInstance();
							transaction.replace(R.id.main_extra_framelayout, myFragment);
							transaction.commit();
							secondaryFrame.setVisibility(View.VISIBLE);
						}
					}
				});
				builder.setMessage("There is an on-going sleep timer. Cancel it and set up a new one?");
				builder.show();
			}

		} else if (currentControlledGroup != null) {

			// A group with no members does nothing at all.
			if(currentControlledGroup.getDevices() == null || currentControlledGroup.getDevices().size() == 0){
				// a group without devices has no timer to set
			} else {
				Realm realm = Realm.getDefaultInstance();
				DeviceObject deviceObject = currentControlledGroup.getDevices().get(0);
				if(deviceObject != null && !TextUtils.isEmpty(deviceObject.getClientId())){
					DeviceShadow shadow = realm.where(DeviceShadow.class).equalTo("clientId", deviceObject.getClientId()).findFirst();
					if (shadow == null || shadow.getLightSleepTimer() <= 0 && shadow.getFanSleepTimer() <= 0 && shadow.getFanTimer() <= 0 && shadow.getLightTimer() <= 0 &&
							"Sleep Off".equalsIgnoreCase(sleepTimerTextView.getText().toString()))
					{
						if (currentFullScreen != 2) {
							currentFullScreen = 2;
							this.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
							FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
							transaction.addToBackStack("SleepTimerFragment");
							Fragment myFragment = SleepTimerFragment.newInstance();
							transaction.replace(R.id.main_extra_framelayout, myFragment);
							transaction.commit();
							secondaryFrame.setVisibility(View.VISIBLE);
						}
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.alter_dialog_title);
						builder.setNegativeButton("NO", null);
						builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int i) {
								try {
									awaitingChanged.put("lightSleepTimer", 0);
									awaitingChanged.put("fanSleepTimer", 0);
									awaitingChanged.put("lightTimer", 0);
									awaitingChanged.put("fanTimer", 0);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								if(sendActive == false)
								{
									sendActive = true;
									setSleepTimerLabel(false, 0, 0, false);
									myHandler.postDelayed(sendRunnable, sendDelay);
								}
								if (currentFullScreen != 2) {
									currentFullScreen = 2;
									getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
									FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
									transaction.addToBackStack("SleepTimerFragment");
									Fragment myFragment = SleepTimerFragment.newInstance();
									transaction.replace(R.id.main_extra_framelayout, myFragment);
									transaction.commit();
									secondaryFrame.setVisibility(View.VISIBLE);
								}
							}
						});
						builder.setMessage("There is an on-going sleep timer. Cancel it and set up a new one?");
						builder.show();
					}
				} else {
					if (currentFullScreen != 2) {
						currentFullScreen = 2;
						this.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
						transaction.addToBackStack("SleepTimerFragment");
						Fragment myFragment = SleepTimerFragment.newInstance();
						transaction.replace(R.id.main_extra_framelayout, myFragment);
						transaction.commit();
						secondaryFrame.setVisibility(View.VISIBLE);
					}
				}
			}
		} else {
			if (currentFullScreen != 2) {
				currentFullScreen = 2;
				this.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.addToBackStack("SleepTimerFragment");
				Fragment myFragment = SleepTimerFragment.newInstance();
				transaction.replace(R.id.main_extra_framelayout, myFragment);
				transaction.commit();
				secondaryFrame.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Called by the picker with durations in seconds, where 0 means none. Absolute end times (now
	 * plus the duration) are queued as sleep timers and the raw durations as plain timers. For
	 * example, lightSec 1800 at now 1,000,000 gives lightSleepTimer 1,001,800 and lightTimer 1800.
	 * The picker is hidden.
	 */
	public void setSleepTimersWithTime(int lightSec, int fanSec){
		long lightTime = 0;
		long fanTime = 0;
		long currentSec = System.currentTimeMillis()/1000;
		if(lightSec > 0){
			lightTime = lightSec + currentSec;
		}
		if(fanSec > 0){
			fanTime = fanSec + currentSec;
		}
		Log.d("MainActivity:", "Current Seconds: " + currentSec + " Current LightTime: " + lightTime + " Current FanTime: " + fanTime);
		currentFullScreen = 0;
		secondaryFrame.setVisibility(View.GONE);
		try {
			awaitingChanged.put("lightSleepTimer", lightTime);
			awaitingChanged.put("fanSleepTimer", fanTime);
			awaitingChanged.put("lightTimer", lightSec);
			awaitingChanged.put("fanTimer", fanSec);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(sendActive == false)
		{
			sendActive = true;
			myHandler.postDelayed(sendRunnable, sendDelay);
		}

		Realm realm = Realm.getDefaultInstance();
		if(controllingDevice)
		{
			if(currentControlledDevice != null)
			{

				DeviceShadow shadow = realm.where(DeviceShadow.class).equalTo("clientId", currentControlledDevice.getClientId()).findFirst();

				if(shadow != null){
					// Firmware containing 01.03 has the label built from end times; other firmware
					// uses the durations.
					if(shadow.getFirmwareVersion().contains("01.03")){
						setSleepTimerLabel(true, lightTime, fanTime, true);
					} else {
						setSleepTimerLabel(true, lightSec, fanSec, false);
					}
				}
			}
		}
		else if (currentControlledGroup != null)
		{
			RealmList<DeviceObject> devices = currentControlledGroup.getDevices();
			if(devices != null && devices.size() > 0)
			{
				DeviceObject deviceObject = devices.get(0);
				if(deviceObject != null && !TextUtils.isEmpty(deviceObject.realmGet$clientId()))
				{
					DeviceShadow shadow = realm.where(DeviceShadow.class).equalTo("clientId", deviceObject.realmGet$clientId()).findFirst();
					if(shadow != null){
						if(shadow.getFirmwareVersion().contains("01.03")){
							setSleepTimerLabel(true, lightTime, fanTime, true);
						} else {
							setSleepTimerLabel(true, lightSec, fanSec, false);
						}
					}
				}
			}
		}
	}

	/**
	 * Formats each channel as HH:MM. It adds 55 seconds to any positive value, turns end times
	 * into remaining seconds when isFirm103onward, and splits the result into hours and whole
	 * minutes. For example, 3600 becomes 3655 and shows 01:00, while 100 becomes 155 and shows
	 * 00:02. When both channels show --:--, the label reads Sleep Off.
	 */
	public void setSleepTimerLabel(boolean hasTimer, long lightTime, long fanTime, boolean isFirm103onward){
		int lightTimeInt = 0;
		int fanTimeInt = 0;

		if(hasTimer){
			long currentSec = System.currentTimeMillis()/1000;
			SpannableStringBuilder builder = new SpannableStringBuilder();
			int fanOff = 0;
			int lightOff = 0;

			if(lightTime > 0) lightTime += 55;
			// newer firmware reports absolute end times, older ones remaining seconds
			if(isFirm103onward) {
				lightTime = lightTime - currentSec;
			}
			lightTimeInt = (int)lightTime;

			int hourLight;
			int minLight ;

			hourLight = lightTimeInt/3600;
			minLight = (lightTimeInt - (hourLight*3600))/60;
			minLight = (int)Math.ceil(minLight);

			String lightTimer = "";

			// A value of zero, or one already past (negative), counts as off for this channel.
			if(hourLight <= 0 && minLight <= 0) {
				lightOff = 1;
				lightTimer += "--:--";
			}
			else {
				lightTimer += (String.format("%02d", hourLight) + ":" + String.format("%02d", minLight));
			}

			String fanTimer = "";

			if(fanTime > 0) fanTime += 55;
			if(isFirm103onward) {
				fanTime = fanTime - currentSec;
			}
			fanTimeInt = (int)fanTime;

			int hourFan ;
			int minFan ;

			hourFan = fanTimeInt/3600;
			minFan = (fanTimeInt - (hourFan*3600))/60;
			minFan = (int)Math.ceil(minFan);

			if(hourFan <= 0 && minFan <= 0) {
				fanOff = 1;
				fanTimer += "Sleep --:--" + "\n";
			}
			else {
				fanTimer += "Sleep " + String.format("%02d", hourFan) + ":" + String.format("%02d", minFan) + "\n";
			}

			// With both channels off the label is plain; otherwise the fan line comes first, then
			// the light line, each in its own colour.
			if(fanOff == 1 && lightOff == 1) {
				sleepTimerTextView.setTextColor(Color.WHITE);
				sleepTimerTextView.setText("Sleep Off");
				sleepButton.setImageDrawable(getDrawable(R.drawable.timer_icon_grey));
			}else {
				SpannableString ss1 = new SpannableString(fanTimer);
				ss1.setSpan(new ForegroundColorSpan(Color.parseColor("#EFB211")), 0, fanTimer.length(), 0);
				builder.append(ss1);
				SpannableString ss2 = new SpannableString(lightTimer);
				ss2.setSpan(new ForegroundColorSpan(Color.parseColor("#18DCE3")), 0, lightTimer.length(), 0);
				builder.append(ss2);
				sleepTimerTextView.setText(builder, TextView.BufferType.SPANNABLE);

				Drawable drawable = getDrawable(R.drawable.timer_icon);
				if (drawable != null) {
					drawable.setColorFilter(Color.parseColor("#EFB211"), PorterDuff.Mode.MULTIPLY);
					sleepButton.setImageDrawable(drawable);
				}
			}

		}else {
			sleepTimerTextView.setTextColor(Color.WHITE);
			sleepTimerTextView.setText("Sleep Off");
			sleepButton.setImageDrawable(getDrawable(R.drawable.timer_icon_grey));
		}
	}


	/**
	 * Only hides the frame and resets the tracker; the back stack is not popped.
	 */
	public void didClickCancelSleepTimerSwitch(){
		currentFullScreen = 0;
		secondaryFrame.setVisibility(View.GONE);
	}

	/**
	 * Redraws labels and icons from the slider states, level and power, and sends nothing. For
	 * example, in breeze at level 5, the label shows Breeze LV2.
	 */
	public void checkAllStates()
	{
		// levelslider
		if(levelSlider.getIsOn())
		{
			if(isNature)
			{
				levelText.setText("Breeze\n"+"LV" + level / 2);
				levelText.setTextSize(18);
			}
			else
			{
				levelText.setText("LV" + level);
				levelText.setTextSize(26);
			}
			fanIcon.setImageDrawable(getDrawable(R.drawable.fan_icon_active));
		}
		else
		{
			setLevelOffui();
		}

		// powerSlider
		if(powerSlider.getIsOn())
		{
			if(mIsGDevice)
				powerText.setText("ON");
			else
				powerText.setText(power + "%");
			lightBulbIcon.setImageDrawable(getDrawable(R.drawable.light_icon));
		}
		else
		{
			if(mIsGDevice)
				powerText.setText("OFF");
			else {
				powerText.setText("0%");
			}
			lightBulbIcon.setImageDrawable(getDrawable(R.drawable.light_icon_off));
		}

		// power button
		if(levelSlider.getIsOn() || powerSlider.getIsOn())
		{
			powerButton.setImageDrawable(getDrawable(R.drawable.power_button_2));
		}
		else
		{
			powerButton.setImageDrawable(getDrawable(R.drawable.power_button_off));
			levelText.setTextSize(26);
		}
	}


	/**
	 * Public setter for the tracker that onBackPressed and didClickAMenuButton read.
	 */
	public void makeCurrentExtra(int extra){
		currentExtra = extra;
	}


	/**
	 * The group goes to the info page as a Gson JSON string.
	 */
	public void didClickAGroup(GroupObject groupObject) {
		Gson gson = new Gson();
		String objectString = gson.toJson(groupObject);
		groupInfoFragment = GroupInfoFragment.newInstance(objectString);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.addToBackStack("GroupInfoFragment");
		transaction.replace(R.id.main_extra_framelayout, groupInfoFragment);
		transaction.commitAllowingStateLoss();
	}

	public void didClickControlFour() {

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.addToBackStack("ControlFourFragment");
		Fragment myFragment = ControlFourFragment.newInstance();
		transaction.replace(R.id.main_extra_framelayout, myFragment);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Queues SddpNotifyID 1; the success toast shows once it is queued, before the batch goes out.
	 */
	public void didClickSSIDNotify() {
		if(ShadowManager.getInstance().getCanControl()) {
			try {
				awaitingChanged.put("SddpNotifyID", 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(!sendActive) {
				sendActive = true;
				myHandler.postDelayed(sendRunnable, sendDelay);
			}
			toastMsg("Send SSID Notify ID to device successfully");
		}else {
			toastMsg(getString(R.string.the_device_offline));
		}
	}


	public void didCLickBleOTA() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.addToBackStack("BleOtaFragment");
		Fragment myFragment = BleOtaFragment.newInstance();
		transaction.replace(R.id.main_extra_framelayout, myFragment);
		transaction.commitAllowingStateLoss();
	}
	public void gotoRemoteListPage(ArrayList<RemoteCtrlBean> remoteCtrlBeans) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			RemoteListFragment myFragment = RemoteListFragment.newInstance(remoteCtrlBeans);
			transaction.addToBackStack("RemoteListFragment");
			transaction.replace(R.id.main_extra_framelayout, myFragment);
			transaction.commitAllowingStateLoss();
	}


	/**
	 * Sends the user's time zone straight to the device's local IP, outside the batch. It needs
	 * local control and a non-empty zone, and mDeviceStateListener calls it only with a device
	 * selected.
	 */
	public void didClickSendTimeZone() {
		String timeZone = MyTimeUtils.getUserSetTimeZone();
		if(ShadowManager.getInstance().getLocalControl() && !TextUtils.isEmpty(timeZone)){
			JSONObject value = new JSONObject();
			try {
				value.put("timezone", timeZone);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			NetworkManager.getInstance().updateShadowLocal(value, ShadowUtils.getDeviceIp(currentControlledDevice.realmGet$clientId()), response -> {

			}, error -> {

			});
		}
	}

	/**
	 * Queues a UVC usage reset of 0 minutes in the next batch.
	 */
	public void didClickResetUVCTime() {
		if(ShadowManager.getInstance().getCanControl()) {
			try {
				awaitingChanged.put("uvcUsageInMins", 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(!sendActive) {
				sendActive = true;
				myHandler.postDelayed(sendRunnable, sendDelay);
			}
		}else {
			toastMsg(getString(R.string.the_device_offline));
		}
	}

	/**
	 * The off time is queued only when auto-off is being turned on; turning it off sends just the
	 * flag.
	 */
	public void didClickSetUVCAutoOffTime(boolean isTurnOn, int time) {
		if(ShadowManager.getInstance().getCanControl()) {
			try {
				awaitingChanged.put("uvcAutoOffEnabled", isTurnOn);
				if(isTurnOn) {
					awaitingChanged.put("uvcAutoOffTimeInMins", time);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(!sendActive) {
				sendActive = true;
				myHandler.postDelayed(sendRunnable, sendDelay);
			}
		}else {
			toastMsg(getString(R.string.the_device_offline));
		}
	}

	public void didClickAdvanced() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.addToBackStack("AdvancedFragment");
		Fragment myFragment = AdvancedFragment.newInstance();
		transaction.replace(R.id.main_extra_framelayout, myFragment);
		transaction.commit();
	}

    /**
     * The sheet is dismissed before the add device screen starts.
     */
    public void didClickAddDevice() {
        Log.d("MainActivity:", "Did Click Add Device Bottom Sheet Action");
        bottomSheet.dismiss();
        gotoAdddevice();
    }

    private void gotoAdddevice(){
        Intent intent = new Intent(getApplicationContext(), AddDeviceActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQCODE_WEBVIEW_BUY sets the UVC bug dialog flag and dismisses the reminder, whatever the
        // result code.
        if (requestCode == REQCODE_WEBVIEW_BUY) {
            mIsShowUVCBugDialog = true;
            dismissUVCReminderDialog();
        }
    }

    public void didClickInviteCode(){
        Log.d("MainActivity:", "Did Click Invite Code Bottom Sheet Action");
        bottomSheet.dismiss();
        Intent intent =new Intent(getApplicationContext(), DeviceCodeActivity.class);
        startActivity(intent);
    }

    public void didClickCancel(View v) {
        bottomSheet.dismiss();
    }

    /**
     * Each settings page method here empties the back stack first, then pushes its page and shows
     * the extra frame.
     */
    public void didClickSettingsButton() {
        /***** pop the back stack to initial status ****/
        getSupportFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack("SubSettingsFragment");
        transaction.replace(R.id.main_extra_framelayout, SubSettingsFragment.newInstance());
        transaction.commit();
        secondaryFrame.setVisibility(View.VISIBLE);
    }

    public void didClickThermostatsButton() {
        /***** pop the back stack to initial status ****/
        getSupportFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack("IntegrationFragment");
        transaction.replace(R.id.main_extra_framelayout, IntegrationFragment.newInstance());
        transaction.commit();
        secondaryFrame.setVisibility(View.VISIBLE);
    }

    public void didClickUsersButton() {
        /***** pop the back stack to initial status ****/
        getSupportFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack("IntegrationFragment");
        transaction.replace(R.id.main_extra_framelayout, UsersFragment.newInstance());
        transaction.commit();
        secondaryFrame.setVisibility(View.VISIBLE);
    }

    public void didClickFAQsButton() {
        /***** pop the back stack to initial status ****/
        getSupportFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack("FAQFragment");
        transaction.replace(R.id.main_extra_framelayout,new FAQFragment());
        transaction.commit();
        secondaryFrame.setVisibility(View.VISIBLE);
    }

    /**
     * The button toggles according to the current flag, and either way a confirmation dialog
     * follows.
     */
    public void didClickAwayModeButton(View view) {
        if (ShadowManager.getInstance().getCanControl()) {
            if (awayModeSetting) {
                turnOffAwayMode();
            } else {
                turnOnAwayMode();
            }
        } else {
            toastMsg(getString(R.string.the_device_offline));
        }
    }

    public void didClickSignOutButton(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Log Out");
        alertDialog.setMessage("Are you sure you want to log out?");
        alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.d("MainActivity", "Good Match!");
                signOutNow();
            }
        });
        alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * Signs out and clears the sale rights flag, then deletes every stored DeviceShadow in one
     * transaction; other records stay. It then opens login and finishes this activity.
     */
    private void signOutNow() {
        WacUserManager.getInstance().signOut(this);
        /* Clear User's Sale Rights */
        PrefUtils.writeBoolean("key_user_sale_right", false);
        // before jump to login page, remove all the devices data from realm.
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) {
            realm.beginTransaction();
        }
        RealmResults<DeviceShadow> shadows = realm.where(DeviceShadow.class).findAll();
        shadows.deleteAllFromRealm();
        realm.commitTransaction();

        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Deletion is blocked while any DeviceObject is stored, and the count is shown instead.
     * Otherwise, after confirmation and a loading view, the server is asked; a null response
     * counts as failure.
     */
    public void didClickDeleteUser() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<DeviceObject> results = realm.where(DeviceObject.class).findAll();
        if (results.size() > 0) {
            String titleString = "You have "+results.size()+" devices";
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(titleString);
            alertDialog.setMessage("Delete all your devices before deleting your account.");
            alertDialog.setPositiveButton("OK", null);
            alertDialog.show();
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Delete your account");
            alertDialog.setMessage("Are you sure you want to delete your account?");
            alertDialog.setPositiveButton("OK", (dialog, which) -> {
                showLoading("Deleting user...", null, false);
                NetworkManager.getInstance().requestToDeleteUser(response -> {
                    if (response != null) {
                        deleteUserSuccess();
                    } else {
                        deleteUserFail();
                    }
                }, error -> deleteUserFail());
            });
            alertDialog.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
            alertDialog.show();
        }
    }

    /**
     * Wipes the whole Realm, then signs out through the same path as a normal logout.
     */
    private void deleteUserSuccess() {
        Log.d("MainActivity", "Successfully Deleted User");
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) {
            realm.beginTransaction();
        }
        realm.deleteAll();
        realm.commitTransaction();
        //After Realm is cleared, Intent to Login Activity
        if (!this.isFinishing() && isActivityActive) {
            dismissLoading();
            toastMsg("Deleted successfully.");
        }
        dismissLoading();
        signOutNow();
    }

    private void deleteUserFail() {
        Log.d("MainActivity", "Failed to Delete User");
        if (!this.isFinishing() && isActivityActive) {
            dismissLoading();
            toastMsg("Failed to delete.");
        }
    }

    public void didClickExitAwayMode() {
        fullScreenFrame.setVisibility(View.GONE);
    }

    /**
     * Flips the flag first; each send method then sets it again to the same value.
     */
    public void didSwitchAwayModeToggle() {
        awayModeSetting = !awayModeSetting;
        if (awayModeSetting) {
            sendTurnOnAway();
        } else {
            sendTurnOffAway();
        }
    }

    /**************************************** Google Home Button Clicked **************************************/
    public void didClickGoogleHomeButton() {
        // The integer argument selects the page variant; these three buttons pass 1, 2 and 3.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack("SmartHomeFragment");
        transaction.replace(R.id.main_extra_framelayout, SmartHomeFragment.newInstance(1));
        transaction.commit();
    }

    /**************************************** Amazon Alexa Clicked **************************************/
    public void didClickAmazonAlexa() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack("SmartHomeFragment");
        transaction.replace(R.id.main_extra_framelayout, SmartHomeFragment.newInstance(2));
        transaction.commit();
    }

    /**************************************** SmartThings Button Clicked **************************************/
    public void didClickSmartThingsButton() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack("SmartHomeFragment");
        transaction.replace(R.id.main_extra_framelayout, SmartHomeFragment.newInstance(3));
        transaction.commit();
    }

    /**************************************** Ecobee Button Clicked **************************************/
    public void didClickEcobee() {
        // Shows loading while an existing link is checked. An error leads to the linking code
        // page, otherwise the linked device list opens. Nothing is shown if the activity stopped
        // in the meantime.
        showLoading(null, null, false);
        EcobeeManager.getInstance(this).getExistingLinkInfo((accessToken, refreshToken, error) -> {
            // dismiss loading view
            dismissLoading();
            // switch to relative page
            if (isActivityActive && !isFinishing()) {
                if (error != null) {
                    showAccountLinkingView();
                } else {
                    showEcobeeDeviceListView();
                }
            }
        });
    }

    private void showEcobeeDeviceListView() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack("EcobeeDeviceListFragment");
        transaction.replace(R.id.main_extra_framelayout, EcobeeDeviceListFragment.newInstance());
        transaction.commit();
    }

    /**
     * The commit runs through runOnUiThread and allows state loss.
     */
    private void showAccountLinkingView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.addToBackStack("EcobeeCodeFragment");
                transaction.replace(R.id.main_extra_framelayout, EcobeeCodeFragment.newInstance());
                transaction.commitAllowingStateLoss();
            }
        });
    }

    /**************************************** Go to My Devices Page **************************************/
    public void didClickDevicesButton() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack("DevicesFragment");
        transaction.replace(R.id.main_extra_framelayout, new DevicesFragment());
        transaction.commit();
    }

    /**************************************** Go to App Info Page **************************************/
    public void didClickAppInfoButton() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack("AppInfoFragment");
        transaction.replace(R.id.main_extra_framelayout, new AppInfoFragment());
        transaction.commit();
    }

    /************************************* Go to Account Page ***************************************/
    public void didClickAccountButton() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack("AccountFragment");
        transaction.replace(R.id.main_extra_framelayout, new AccountFragment());
        transaction.commit();
    }

    /************************************* Factory Reset Page ***************************************/
    public void openFactoryResetPage(String clientNumber, String clientId) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack("FactoryResetFragment");
        transaction.replace(R.id.main_extra_framelayout, FactoryResetFragment.newInstance(clientNumber, clientId));
        transaction.commit();
    }

    /************************************* Update user's password ***************************************/
    public void didClickUpdatePassword() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack("PasswordUpdateFragment");
        transaction.replace(R.id.main_extra_framelayout, PasswordUpdateFragment.newInstance());
        transaction.commit();
    }

    /************************************* Click on A Device Actions ***************************************/
    public void didClickADevice(DeviceObject device) {
        if (device == null) {
            return;
        }
        if (currentControlledDevice != null
                && currentControlledDevice.realmGet$clientId().equals(device.realmGet$clientId())) {
            startDeviceInfoPage(device);
        } else {
            showLoading(null, null, true);
            ShadowManager.getInstance().checkDevice(device.getClientId(), new ShadowManager.OnCheckedStateListener() {
                @Override
                public void onLocalState(boolean isOK) {
                    if (isOK) {
                        startDeviceInfoPage(device);
                    }
                }

                @Override
                public void onCloudState(boolean isSuccess) {
                    startDeviceInfoPage(device);
                }
            });
        }
    }

    private void startDeviceInfoPage(DeviceObject device) {
        dismissLoading();
        // startDeviceInfoPage also dismisses the loading view, so both check results can call it;
        // a second call finds the page already shown and adds nothing.
        if (!(getSupportFragmentManager().findFragmentById(R.id.main_extra_framelayout) instanceof DeviceInfoFragment)) { // skip if already at the device info page
            currentInfoFragment = DeviceInfoFragment.newInstance(device.realmGet$clientId());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack("DeviceInfoFragment");
            transaction.replace(R.id.main_extra_framelayout, currentInfoFragment);
            transaction.commit();
        }
    }

    /********************************** RF Pairing functions ***************************************/
    public void didClickRFPairingMode(String clientId) {
        // The pairing page goes in the extra frame, and the full-screen frame is hidden.
        if (currentFullScreen != 4) {
            currentFullScreen = 4;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_extra_framelayout, RFParingFragment.newInstance(clientId, false));
            transaction.addToBackStack("RFParingFragment");
            transaction.commitAllowingStateLoss();
            secondaryFrame.setVisibility(View.VISIBLE);
            fullScreenFrame.setVisibility(View.GONE);
        }
    }

    public void didFinishRFPairingWithResult(Boolean success, String bulbName) {
        // The result page replaces the pairing page without a back stack entry.
        if (currentFullScreen != 5) {
            currentFullScreen = 5;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_extra_framelayout, RFPairingFinishedFragment.newInstance(success.booleanValue(), bulbName, false));
            transaction.commitAllowingStateLoss();
            secondaryFrame.setVisibility(View.VISIBLE);
            fullScreenFrame.setVisibility(View.GONE);
        }
    }

    /****************************** Jump to Add User Page *********************************/
    public void didClickAddUser() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack("AddUserFragment");
        transaction.replace(R.id.main_extra_framelayout, new AddUserFragment());
        transaction.commit();
    }

    /****************************** Jump to Edit User Page *********************************/
    public void didClickEditUser(String userNumber) {
        EditUserFragment userFragment = EditUserFragment.newInstance(userNumber);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack("EditUserFragment");
        transaction.replace(R.id.main_extra_framelayout, userFragment);
        transaction.commit();
    }

    /********************************* Show invite confirmation page after an invite is sent *********************************/
    public void didSendInvite() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_extra_framelayout, InviteConfirmationFragment.newInstance());
        transaction.commitAllowingStateLoss();
        getAllSharedDevices();
    }

    public void didClickAFAQ(FAQsResponse.FAQObject singleFAQ) {
        String singleFAQString = new Gson().toJson(singleFAQ);
        FAQDisplayFragment displayFAQ = FAQDisplayFragment.newInstance(singleFAQString);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack("FAQDisplayFragment");
        transaction.replace(R.id.main_extra_framelayout, displayFAQ);
        transaction.commit();
    }

    // Request the shared devices and notify listeners when they have updated
    public void getAllSharedDevices(){
        NetworkCenter.requestToGetSharedDevices(new NetworkCenter.GetSharedDevicesCompletionHandler() {
            @Override
            public void onCompletion(boolean success) {
                if (MainActivity.this.isFinishing()) {
                    return;
                }
                if (success) {
                    Intent intent = new Intent("SharedDevicesHaveUpdated");
                    LocalBroadcastManager.getInstance(MyApplication.getContext()).sendBroadcast(intent);
                } else {
                    Log.d("MainActivity:" ,"❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                    Log.d("MainActivity:" ,"|                                       |");
                    Log.d("MainActivity:", "Get Shared Devices Failed.....");
                    Log.d("MainActivity:" ,"|                                       |");
                    Log.d("MainActivity:" ,"❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌❌");
                }
            }
        });
    }

    /****************************** Jump to Add or Edit Group Page *********************************/
    public void didClickAddOrEditGroup(GroupObject group) {
        // A null group, or a Realm object that is no longer valid, passes an empty id.
        currentEditGroupFragment = EditGroupFragment.newInstance(group != null && group.isValid()
                ? group.getGroupId() : "");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack("EditGroupFragment");
        transaction.replace(R.id.main_extra_framelayout, currentEditGroupFragment);
        transaction.commit();
    }

    /************************************* RealTime power controllers ************************************/
    public void didClickUpPower(View view) {
        Log.d("ClickPowerUp", "DidClickPower Up"+view.getId());
        if (ShadowManager.getInstance().getCanControl()) {
            if (mIsGDevice) {
                this.power = 100;
            } else {
                if (this.power < 100) {
                    this.power += 10;
                    if (this.power > 100) {
                        this.power = 100;
                    }
                }
            }
            powerSlider.setOnState(true);
            powerSlider.setCurrentPower(power);
            try {
                awaitingChanged.put("lightOn", true);
                awaitingChanged.put("lightBrightness", this.power);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (this.power == 100 && mIsGDevice && !PrefUtils.readBoolean("key_uvc_tip_not_ask") && isOnMainPage()) {
                showUVCTipDialog((dialog, which) -> {
                    performSlidePower();
                    checkAllStates();
                    dialog.dismiss();
                }, (dialog, which) -> {
                    powerSlider.setOnState(false);
                    dialog.dismiss();
                    checkAllStates();
                });
            } else {
                performSlidePower();
                checkAllStates();
            }
        } else {
            toastOfflineMsg();
        }
    }

    /**
     * Steps down by 10, floored at 0 where the light turns off; for example, 5 becomes -5, then 0
     * with lightOn false. A G device drops to 0 on any step. At 0 nothing happens.
     */
    public void didClickDownPower(View view) {
        Log.d("ClickPowerDown", "DidClickPower Down"+view.getId());
        if (ShadowManager.getInstance().getCanControl()) {
            if (this.power > 0) {
                this.power -= 10;
                if (this.power <= 0) {
                    this.power = 0;
                    powerSlider.setOnState(false);
                    try {
                        this.awaitingChanged.put("lightOn", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        if (mIsGDevice) {
                            powerSlider.setOnState(false);
                            this.power = 0;
                            awaitingChanged.put("lightOn", false);
                        } else {
                            powerSlider.setOnState(true);
                            awaitingChanged.put("lightOn", true);
                            awaitingChanged.put("lightBrightness", this.power);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                powerSlider.setCurrentPower(power);
                if (this.power == 100 && mIsGDevice && !PrefUtils.readBoolean("key_uvc_tip_not_ask") && isOnMainPage()) {
                    showUVCTipDialog((dialog, which) -> {
                        performSlidePower();
                        checkAllStates();
                        dialog.dismiss();
                    }, (dialog, which) -> {
                        powerSlider.setOnState(false);
                        dialog.dismiss();
                        checkAllStates();
                    });
                } else {
                    performSlidePower();
                    checkAllStates();
                }
            }
        } else {
            toastOfflineMsg();
        }
    }




    /**
     * Steps the fan up to a maximum of 6. In breeze mode even levels move by 2 and odd levels by
     * 1, so the wind speed rises by one: 2 to 4 is LV1 to LV2, and 5 goes to 6. At 6 the level
     * stays but is queued again.
     */
    public void didClickUpLevel(View v) {
        Log.d("ClickLevelUp", "DidClickLevel Up" + v.getId());
        if (ShadowManager.getInstance().getCanControl()) {

            if (level < 6) {
                if (isNature) {
                    if ((level % 2) == 0) {
                        level = level + 2;
                    } else {
                        level = level + 1;
                    }
                } else {
                    level = level + 1;
                }
            }


            // The slider is turned on and the values queued even when the level did not change.
            levelSlider.setOnState(true);
            if (isNature) {
                levelText.setText("Breeze\nLV" + level / 2);
                levelText.setTextSize(18);
                try {
                    awaitingChanged.put("wind", true);
                    awaitingChanged.put("windSpeed", level / 2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                levelSlider.setCurrentLevel(level);
            } else {
                levelText.setText("LV" + level);
                levelText.setTextSize(26);
                try {
                    awaitingChanged.put("fanSpeed", level);
                    awaitingChanged.put("fanOn", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                levelSlider.setCurrentLevel(level);
            }

            if (!sendActive) {
                sendActive = true;
                myHandler.postDelayed(sendRunnable, sendDelay);
            }
        } else {
            toastOfflineMsg();
        }
        // checkAllStates runs even when offline, so the labels match the untouched state.
        checkAllStates();
    }

    /**
     * Mirrors the step up. Breeze moves down by 2, or by 1 from an odd level. Reaching 0 turns the
     * fan off outside breeze; in breeze, level 0 shows Breeze LV0 and queues nothing, though the
     * send timer still starts.
     */
    public void didClickDownLevel(View v) {
        Log.d("ClickLevelDown", "DidClickLevel Down" + v.getId());
        if (ShadowManager.getInstance().getCanControl()) {

            if (level > 0) {
                if (this.isNature) {
                    if ((level % 2) == 0) {
                        level = level - 2;
                    } else {
                        level = level - 1;
                    }
                } else {
                    level = level - 1;
                }

                if (isNature) {
                    levelText.setText("Breeze\nLV" + level / 2);
                    levelText.setTextSize(18);
                } else {
                    levelText.setText("LV" + level);
                    levelText.setTextSize(26);
                }
                if (level == 0) {
                    if (!isNature) {
                        try {
                            awaitingChanged.put("fanOn", false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        levelSlider.setOnState(false);
                        levelText.setText("OFF");
                        levelText.setTextSize(26);
                    }
                } else {
                    if (isNature) {
                        try {
                            awaitingChanged.put("wind", true);
                            awaitingChanged.put("windSpeed", level / 2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            awaitingChanged.put("fanSpeed", level);
                            awaitingChanged.put("fanOn", true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    levelSlider.setOnState(true);
                }
                levelSlider.setCurrentLevel(level);
                if (!sendActive) {
                    sendActive = true;
                    myHandler.postDelayed(sendRunnable, sendDelay);
                }
            }
        } else {
            toastOfflineMsg();
        }
        checkAllStates();
    }

    /**
     * Only on the main page. A group toast tells an empty group apart from offline members.
     */
    private void toastOfflineMsg() {
        if (isOnMainPage()) {
            if (currentControlledDevice != null) {
                toastMsg(getString(R.string.the_device_offline));
            }
            if (currentControlledGroup != null) {
                if (currentControlledGroup.getDevices() == null || currentControlledGroup.getDevices().size() <= 0) {
                    toastMsg(getString(R.string.the_group_no_devices));
                } else {
                    toastMsg(getString(R.string.the_devices_of_group_offline));
                }
            }
        }
    }

    /**
     * A dialog that can't be cancelled by touching outside; its only action signs out.
     */
    public void showLoginExpired() {
        showNonCancelOutsideDialog(getString(R.string.account_expired), getString(R.string.login_expired_tip), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                signOutNow();
            }
        }, null, "", "");
    }

    /**
     * A saturation of 0 gives grayscale, and 1 leaves the colours unchanged.
     */
    public ColorMatrixColorFilter getGreyFilter(int saturation) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(saturation);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        return filter;
    }

    /**
     * Returns null for a null or empty group, otherwise the member client ids in group order.
     */
    private List<String> getGroupDeviceIds(GroupObject groupObject) {
        List<String> deviceIds = null;
        if (groupObject != null && groupObject.getDevices() != null && groupObject.getDevices().size() > 0) {
            deviceIds = new ArrayList<>();
            for (DeviceObject obj : groupObject.getDevices()) {
                deviceIds.add(obj.getClientId());
            }
        }
        return deviceIds;
    }

    /**
     * Picks which member's shadow represents the group. Under local control it takes the first
     * member known locally to ShadowManager; under cloud control, the first whose stored shadow
     * reports connected. It falls back to 0. For example, [A, B, C] with only C local gives 2; any
     * exception keeps the index found so far.
     */
    private int getIndexCanControlInGroup(List<String> deviceIds) {
        int indexController = 0;
        try {
            if (deviceIds != null && deviceIds.size() > 0) {
                if (ShadowManager.getInstance().getLocalControl()) {
                    Collection<String> localIds = ShadowManager.getInstance().getAllClientIdsInLocal();
                    for (int i = 0; i < deviceIds.size(); i++) {
                        String id = deviceIds.get(i);
                        for (String localId : localIds) {
                            if (id.equals(localId)) {
                                indexController = i;
                                return indexController;
                            }
                        }
                    }
                } else if (ShadowManager.getInstance().getCloudControl()) {
                    for (int i = 0; i < deviceIds.size(); i++) {
                        String id = deviceIds.get(i);
                        DeviceShadow deviceShadow = Realm.getDefaultInstance().where(DeviceShadow.class).equalTo("clientId", id).findFirst();
                        if (deviceShadow != null && deviceShadow.realmGet$connected()) {
                            indexController = i;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return indexController;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Once the state is saved, isActivityActive stays false until onStart sets it again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("MainActivity", "life_main onSaveInstanceState: ");
        isActivityActive = false;
        dismissLoading();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        Log.d("MainActivity", "life_main onRestoreInstanceState: ");
        isActivityActive = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("MainActivity", "life_main onStart: ");
        isActivityActive = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // isOnMainPage returns false from here until the next onResume.
        isOnResume = false;
        Log.d("MainActivity", "life_main onStop: ");
        dismissLoading();
        // Service updates pause while stopped; onResume turns them back on.
        if (mIService != null) {
            mIService.setUpdateEnable(false);
        }
    }

    /**
     * Tears down in order: the receiver, pending handler posts, subscriptions, NetworkManager and
     * the service binding. It then sets the listeners and callbacks to null, cancels the firmware
     * downloads and clears ShadowManager's local map.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("MainActivity", "life_main onDestroy: ");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);

        isActivityActive = false;

        // clear all tasks
        if (this.myHandler != null) {
            this.myHandler.removeCallbacks(sendRunnable);
            this.myHandler.removeCallbacks(fedRunnable);
            this.myHandler.removeCallbacks(sendLogToCloudRunnable);
            this.myHandler.removeCallbacks(resendRunnable);
        }
        if (mCompositeDisposable != null) {
            mCompositeDisposable.clear();
            mCompositeDisposable = null;
        }
        NetworkManager.getInstance().destroy();
        // Unbinds only if onServiceConnected ran and set mIService.
        if (mIService != null) {
            unbindService(mServiceConnection);
        }
        mServiceConnection = null;
        mDeviceStateListener = null;
        mGroupsStateListener = null;
        mGetLatestFwCompletion = null;
        if (mDownloadG2FwTask != null) {
            mDownloadG2FwTask.cancel(false);
            mDownloadG2FwTask = null;
        }
        if (mDownloadG3FwTask != null) {
            mDownloadG3FwTask.cancel(false);
            mDownloadG3FwTask = null;
        }
        mUploadTaskCompletion = null;
        ShadowManager.getInstance().clearLocalMap();
    }

    // Recycler Image Adapter
    public class DeviceRecyclerAdapter extends RecyclerView.Adapter<DeviceRecyclerAdapter.ViewHolder> {


        List<ControllerObject> allObjects;

        int selectedIndex = -1;

        public void setAllDevices(List<ControllerObject> list) {
            this.allObjects = list;
        }

        /**
         * The adapter notifies itself here, so callers that also call notifyDataSetChanged refresh
         * twice.
         */
        public void setSelectedIndex(int index) {
            this.selectedIndex = index;
            this.notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.device_item_layout, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        OnItemClickListener mItemClickListener;

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            // Holders are reused, so all five images are cleared first. Group tiles draw up to
            // four small images, and device tiles only the large one.
            viewHolder.deviceImage.setImageDrawable(null);
            viewHolder.deviceImage.setBackground(null);
            viewHolder.deviceOneImage.setImageDrawable(null);
            viewHolder.deviceOneImage.setBackground(null);
            viewHolder.deviceTwoImage.setImageDrawable(null);
            viewHolder.deviceTwoImage.setBackground(null);
            viewHolder.deviceThreeImage.setImageDrawable(null);
            viewHolder.deviceThreeImage.setBackground(null);
            viewHolder.deviceFourImage.setImageDrawable(null);
            viewHolder.deviceFourImage.setBackground(null);

            DisplayMetrics metrics = getResources().getDisplayMetrics();

            // Position 0 is the add tile, with no name.
            if (i == 0) {
                viewHolder.deviceImage.setPadding(2, 2, 2, 2);
                viewHolder.deviceImage.setImageDrawable(getResources().getDrawable(R.drawable.add_button));
                viewHolder.deviceName.setText("");
            } else {
                int actualIndex = i - 1;
                ControllerObject object = allObjects.get(actualIndex);
                if (object.getDevice() != null) {
                    DeviceObject deviceObject = object.getDevice();
                    GradientDrawable background = new GradientDrawable();
                    background.setColor(Color.BLACK);
                    // The corner radius scales with density: 30 dp, so 90 px at a density of 3.0.
                    background.setCornerRadius(30.0f * metrics.density);


                    viewHolder.deviceName.setText(deviceObject.getDeviceName());
                    // A local file for the object key is used when present. Otherwise the download
                    // sets the image later; an empty key shows no image.
                    if (!TextUtils.isEmpty(deviceObject.realmGet$objectKey())) {
                        File imageFile = BitmapUtils.getImageFile(deviceObject.realmGet$objectKey());
                        if (imageFile != null && imageFile.exists()) {
                            viewHolder.deviceImage.setImageDrawable(BitmapUtils.getRoundedBitmap(imageFile.getAbsolutePath()));
                        } else {
                            downloadImageForDevice(deviceObject, viewHolder.deviceImage);
                        }
                    }

                    // The selected tile gets the accent stroke and name colour, and others are
                    // white.
                    if (i == selectedIndex) {
                        background.setStroke(3, 0xff6fcddd);
                        viewHolder.deviceName.setTextColor(Color.parseColor("#6fcddd"));
                    } else {
                        background.setStroke(3, Color.WHITE);
                        viewHolder.deviceName.setTextColor(Color.parseColor("#ffffff"));
                    }


                    viewHolder.deviceImage.setBackground(background);
                    viewHolder.deviceImage.setPadding(3, 3, 3, 3);
                } else { // group
                    GroupObject groupObject = object.getGroup();
                    GradientDrawable background = new GradientDrawable();
                    background.setColor(Color.TRANSPARENT);
                    background.setCornerRadius(30 * metrics.density);

                    viewHolder.deviceName.setText(groupObject.getGroupName());

                    // Only the first four members are drawn, in group order.
                    int count = 0;
                    for (DeviceObject deviceObject : groupObject.getDevices()) {
                        if (count == 0) {
                            updateIndividualImage(viewHolder.deviceOneImage, deviceObject);
                        } else if (count == 1) {
                            updateIndividualImage(viewHolder.deviceTwoImage, deviceObject);
                        } else if (count == 2) {
                            updateIndividualImage(viewHolder.deviceThreeImage, deviceObject);
                        } else if (count == 3) {
                            updateIndividualImage(viewHolder.deviceFourImage, deviceObject);
                        }
                        count++;
                    }
                    if (!TextUtils.isEmpty(groupObject.getObjectKey())) {
                        File imageFile = BitmapUtils.getImageFile(groupObject.getObjectKey());
                        if (imageFile != null && imageFile.exists()) {
                            viewHolder.deviceImage.setImageDrawable(BitmapUtils.getRoundedBitmap(imageFile.getAbsolutePath()));
                        } else {
                            downloadImageForGroup(groupObject, viewHolder.deviceImage);
                        }
                    }
                    viewHolder.deviceName.setTextColor(Color.parseColor("#ffffff"));
                    if (i == selectedIndex) {
                        background.setStroke(3, 0xff6fcddd);
                        viewHolder.deviceName.setTextColor(Color.parseColor("#6fcddd"));
                    } else {
                        background.setStroke(3, Color.WHITE);
                        viewHolder.deviceName.setTextColor(Color.parseColor("#ffffff"));
                    }

                    viewHolder.deviceImage.setBackground(background);
                    viewHolder.deviceImage.setPadding(3, 3, 3, 3);
                }
            }
        }

        /**
         * Draws one member thumbnail with a small black rounded frame, from its local file or
         * through a download.
         */
        public void updateIndividualImage(ImageView imageView, DeviceObject object) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.BLACK);
            background.setCornerRadius(10.0f * metrics.density);
            background.setStroke(2, Color.WHITE);
            imageView.setBackground(background);
            imageView.setPadding(2, 2, 2, 2);
            if (!TextUtils.isEmpty(object.realmGet$objectKey())) {
                File imageFile = BitmapUtils.getImageFile(object.realmGet$objectKey());
                if (imageFile != null && imageFile.exists()) {
                    imageView.setImageDrawable(BitmapUtils.getRoundedBitmap(imageFile.getAbsolutePath()));
                } else {
                    downloadImageForDevice(object, imageView);
                }
            }
        }

        /**
         * Downloads only when both the bucket and object keys are set. On completion it sets the
         * rounded image into the given view unless the activity is finishing.
         */
        public void downloadImageForGroup(GroupObject groupObject, final ImageView deviceImage) {

            if (groupObject != null && groupObject.getBucketKey() != null && groupObject.getObjectKey() != null) {
                NetworkCenter.downloadImageFromS3ForObject(groupObject, new NetworkCenter.DownloadImageCompletionHandler() {
                    @Override
                    public void onCompletion(boolean finished, String path) {
                        if (MainActivity.this.isFinishing()) {
                            return;
                        }
                        if (finished) {
                            deviceImage.setImageDrawable(BitmapUtils.getRoundedBitmap(path));
                        }
                    }
                });
            }
        }

        /**
         * Same download rule for a device image.
         */
        public void downloadImageForDevice(DeviceObject deviceObject, final ImageView deviceImage) {
            if (deviceObject != null && deviceObject.getBucketKey() != null && deviceObject.getObjectKey() != null) {
                NetworkCenter.downloadImageFromS3ForObject(deviceObject, new NetworkCenter.DownloadImageCompletionHandler() {
                    @Override
                    public void onCompletion(boolean finished, String path) {
                        if (MainActivity.this.isFinishing()) {
                            return;
                        }
                        if (finished) {
                            deviceImage.setImageDrawable(BitmapUtils.getRoundedBitmap(path));
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // One extra slot for the add tile at position 0.
            return allObjects.size() + 1;
        }

        public void SetOnItemClickListener(final MainActivity.OnItemClickListener mItemClickListener) {
            this.mItemClickListener = mItemClickListener;
        }

        /**
         * Forwards each click with getAdapterPosition to the listener set through
         * SetOnItemClickListener.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private ImageView deviceImage;
            private TextView deviceName;
            private ImageView deviceOneImage;
            private ImageView deviceTwoImage;
            private ImageView deviceThreeImage;
            private ImageView deviceFourImage;

            public ViewHolder(View itemView) {
                super(itemView);
                deviceImage = (ImageView) itemView.findViewById(R.id.device_item_imageview);
                deviceName = (TextView) itemView.findViewById(R.id.device_item_textview);

                deviceOneImage = (ImageView) itemView.findViewById(R.id.device_item_device_one_imageview);
                deviceTwoImage = (ImageView) itemView.findViewById(R.id.device_item_device_two_imageview);
                deviceThreeImage = (ImageView) itemView.findViewById(R.id.device_item_device_three_imageview);
                deviceFourImage = (ImageView) itemView.findViewById(R.id.device_item_device_four_imageview);

                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                mItemClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    public interface ConnectingToGroupHandler {
        void didConnectToGroup(Boolean working, String controllerName);
    }

    public interface ConnectingToDeviceHandler {
        void didConnectToDevice(Boolean working, String controllerName);
    }

    public interface ShadowUpdatedHandler {
        void didGetShadowUpdate(Boolean working, String controllerName);
    }

}
