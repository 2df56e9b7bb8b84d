package com.LANROBEX.PlayStore.ModernForms.activity;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.LANROBEX.PlayStore.ModernForms.ConnectionStateMonitor;
import com.LANROBEX.PlayStore.ModernForms.LevelSlider;
import com.LANROBEX.PlayStore.ModernForms.MyApplication;
import com.LANROBEX.PlayStore.ModernForms.Objects.ControllerObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.GroupObject;
import com.LANROBEX.PlayStore.ModernForms.PowerSlider;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.ShadowManager;
import com.LANROBEX.PlayStore.ModernForms.listener.OnSingleClickListener;
import com.LANROBEX.PlayStore.ModernForms.manager.WacUserManager;
import com.LANROBEX.PlayStore.ModernForms.utils.PrefUtils;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen that controls one device or group through the level and power sliders. Slider
 * changes are collected in awaitingChanged and sent in batches rather than on every slider event.
 */
public class MainActivity extends BaseActivity {


    private boolean isActivityActive;
    private CompositeDisposable mCompositeDisposable;
    private boolean mIsGDevice;
    //Initializing views and other related objects
    LevelSlider levelSlider;
    PowerSlider powerSlider;
    TextView levelText;
    TextView powerText;
    TextView sleepTimerTextView;

    //Declaring various buttons and related objects
    ImageButton sleepButton;
    ImageButton powerButton;

    ImageView lightBulbIcon;
    ImageView fanIcon;
    ImageView awayModeIcon;
    ImageView fanSwitch;
    ImageView fanDirection;
    Button groupButton;
    Button controllerButton;
    Button scheduleButton;
    Button settingsButton;

    //Initializing helper variables
    boolean menuOpen;
    /**
     * True while a single device is selected, false while a group is selected. Set again on every
     * list selection.
     */
    boolean controllingDevice=true;

    //Frames holding the fragments
    FrameLayout fullScreenFrame;
    FrameLayout secondaryFrame;

    //Initialize the sheet tab
    Button addDevice;
    Button inviteCode;
    Button cancelSheet;
    BottomSheetDialog bottomSheet;

    //initialize the adapter for device recycler
    DeviceRecyclerAdapter adapter;

    //initialize the integer values to put the view on top or at back
    int currentFullScreen;
    int currentExtra;


    //Initialize series of variables to set device on or off
    int level;
    int power;
    GroupObject currentControlledGroup;
    DeviceObject currentControlledDevice;
    List<ControllerObject> allControllerObjects;
    /**
     * Pending state keys for the next batched send. Later puts overwrite earlier ones, so only the
     * newest value per key is sent.
     */
    JSONObject awaitingChanged;

    //Pending changes are sent in batches after a short delay
    boolean sendActive = false;
    /**
     * Milliseconds between the first queued change and the batch send. While sendActive is true,
     * further changes join the pending batch instead of posting another send.
     */
    int sendDelay = 300;
    Handler myHandler = new Handler();
    /**
     * 1,920,000 ms = 32 minutes before fedRunnable runs.
     */
    int updateFedDelay = 1920000;

    //add for nature wind

    private TextView mTv_natural_wind;
    private ImageView mNatural_wind;
    private boolean isNature;
    private ImageView mIv_away_mode;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    @Override
    public void onBackPressed(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        //close the menu if open
        if (menuOpen){
            closeMenu();
            fragmentManager.popBackStack();
        } else {

            // A full-screen fragment is hidden before any back-stack handling, so one back press
            // can also pop or prompt below.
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

                // This runs whether or not the dialog is answered, so fragments are cleared even
                // if the user picks NO.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOrientation();
        mCompositeDisposable = new CompositeDisposable();
        // The tablet and phone layouts are both expected to provide the views used by initView and
        // initAction.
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

        // Listeners are attached to view fields here, so initView must have assigned them first.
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
        // copyFromRealm returns unmanaged copies, so the list stays readable without the Realm
        // instance.
        allControllerObjects = mRealm.copyFromRealm(mRealm.where(ControllerObject.class).findAll());

        initUseTime(mRealm);

        initCloudLog(mRealm);

        adapter.setAllDevices(allControllerObjects);
        adapter.SetOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                // Row 0 is the add entry that opens the bottom sheet. Rows 1 and up map to
                // allControllerObjects[position - 1]; for example, row 3 uses index 2. A
                // controller with neither device nor group does nothing.
                if (position>0){
                    final ControllerObject controllerObject = allControllerObjects.get(position-1);
                    if (controllerObject.getDevice() != null) {
                        final DeviceObject deviceObject = controllerObject.getDevice();
                        if (deviceObject != null) {
                            controllingDevice = true;
                            adapter.setSelectedIndex(position);
                            // The UI is reset to off before didSelectNewDevice, so values from the
                            // previous selection never show.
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
        levelSlider.setmLevelCompletion(new LevelSlider.LevelSetCompletionHandler() {
            @Override
            public void levelHasBeenSet(int num, boolean positive) {
                // Without control rights only the label follows the slider; nothing is queued or
                // sent.
                if (ShadowManager.getInstance().getCanControl()) {
                    if (positive) {
                        level = num;
                        // In natural wind mode the slider value is halved. For example, level 7
                        // sends windSpeed 3 and shows "Breeze LV3".
                        if (isNature) {
                            levelText.setText("Breeze\nLV"+(level / 2));
                            levelText.setTextSize(18);
                            try {
                                awaitingChanged.put("wind", true);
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
                        // Sliding to off is ignored in natural wind mode; only normal fan mode
                        // queues fanOn false.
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
                    // Only the first change in a window posts sendRunnable. Later changes just
                    // update awaitingChanged.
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
        powerSlider.setmPowerCompletion(new PowerSlider.PowerSetCompletionHandler() {
            @Override
            public void powerHasBeenSet(int num, boolean positive) {
                Log.d("MainActivity", "powerHasBeenSet: newPower="+num);
                if (ShadowManager.getInstance().getCanControl()) {
                    // Repeated reports of the same value are dropped, so power only changes when
                    // the slider value differs.
                    if (num != power) {
                        power = num;
                        powerText.setText(power + "%");

                        lightBulbIcon.setImageDrawable(getDrawable(R.drawable.light_icon));
                        // Power 0 means light off and sends no brightness. Any other value sends
                        // lightOn with the brightness.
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

                        // At 100% on a G device, until "don't ask" is stored and only on the main
                        // page, the UVC tip is shown. By then awaitingChanged already holds the
                        // change, but performSlidePower waits for the user's choice.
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
                            // Returning here skips performSlidePower; the dialog buttons decide
                            // instead.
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
                // Only the stored value changes. The label and queue are not touched;
                // resendRunnable goes out after 1500 ms.
                power = num;
                //Resend the latest power value after a delay
                myHandler.postDelayed(resendRunnable, 1500);
            }
        });

        String deviceModel = Build.MODEL;
        String deviceBrand = Build.BRAND;
        Log.d("MainActivity", "Device MODEL: " + deviceModel);
        Log.d("MainActivity", "Device BRAND: " + deviceBrand);
        // Posted once per onCreate.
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

        ConnectionStateMonitor mConnectionLiveData = new ConnectionStateMonitor(MyApplication.getContext(), true);
        mConnectionLiveData.observe(this, new Observer<NetworkInfo>() {
            @Override
            public void onChanged(NetworkInfo networkInfo) {
                // On reconnect, the current selection is re-selected to refresh its state. A
                // device wins over a group when both are set.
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
}
