package com.LANROBEX.PlayStore.ModernForms.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.LANROBEX.PlayStore.ModernForms.DownloadTask;
import com.LANROBEX.PlayStore.ModernForms.LevelSlider;
import com.LANROBEX.PlayStore.ModernForms.MyApplication;
import com.LANROBEX.PlayStore.ModernForms.NetworkCenter;
import com.LANROBEX.PlayStore.ModernForms.Objects.ControllerObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.GroupObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.ToCloudLogObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.UseTimeObject;
import com.LANROBEX.PlayStore.ModernForms.PowerSlider;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.fragment.BonjourListFragment;
import com.LANROBEX.PlayStore.ModernForms.manager.NetworkManager;
import com.LANROBEX.PlayStore.ModernForms.manager.WacUserManager;
import com.LANROBEX.PlayStore.ModernForms.service.UpdateDataService;
import com.LANROBEX.PlayStore.ModernForms.utils.ShadowUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zentetec.light.common.utils.PXTool;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.realm.Realm;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity  {

    private CompositeDisposable mCompositeDisposable;

    Button addDevice;
    Button inviteCode;
    Button cancelSheet;
    Button controllerButton ;
    Button settingsButton;
    Button groupButton;
    Button scheduleButton;
    Button signOutButton;

    Button deviceSettingsButton;
    Button thermostatButton;
    Button usersButton;

    Button faqButton;
    Button awayModeButton;

    ConstraintLayout menuFrame;
    FrameLayout fullScreenFrame;
    FrameLayout secondaryFrame;

    ImageButton powerButton;

    TextView levelText;
    ImageButton sleepButton;
    TextView currentDevice;
    TextView powerText;
    TextView sleepTimerTextView;
    LevelSlider levelSlider;
    PowerSlider powerSlider;

    ImageView fanDirection;
    ImageView fanSwitch;
    ImageView lightBulbIcon;
    ImageView fanIcon;
    ProgressBar mProgressBar;
    ImageView cloudConnectionImageView;
    ImageView localConnectionImageView;

    BottomSheetDialog bottomSheet;

    ImageView awayModeIcon;
    TextView awayModeLabel;
    private ImageView mIv_away_mode;
    private TextView mTv_away_mode;
    private ImageView mNatural_wind;
    private TextView mTv_natural_wind;

    boolean menuOpen;
    int currentFullScreen;
    int currentExtra;

    int level;
    int power;
    boolean controllingDevice=true;

    boolean awayModeSetting=false;

    RecyclerView deviceRecycler;
    DeviceRecyclerAdapter adapter;

    GroupObject currentControlledGroup;
    DeviceObject currentControlledDevice;
    List<ControllerObject> allControllerObjects;


    boolean sendActive = false;
    int sendDelay = 300;


    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     */
    Handler myHandler = new Handler();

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
        // The sheet's container exists only after setContentView, so the behaviour must be looked
        // up after that call.
        BottomSheetBehavior behavior = BottomSheetBehavior.from((View) parent.getParent());
        // Peek height is in pixels, so the visible part varies with screen density.
        behavior.setPeekHeight(500);
        ((View)parent.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));

        addDevice = parent.findViewById(R.id.bottom_sheet_add_device);
        inviteCode = parent.findViewById(R.id.bottom_sheet_code);
        cancelSheet = parent.findViewById(R.id.bottom_sheet_cancel);

        // The indeterminate spinner is tinted white to show on the dark background.
        mProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        // The away-mode icon starts greyed until the away-mode state is known.
        setAwayModeDisableUI();

        menuFrame = findViewById(R.id.main_menu_framelayout);

        adapter = new DeviceRecyclerAdapter();

        // Tablets show devices in a one-column vertical grid; phones use a horizontal strip.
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


        // The controls start at power 0 and level OFF until a controller is selected.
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
        // Despite the names, both values are raw pixels, not dp.
        float dpHeight = displayMetrics.heightPixels;
        float dpWidth  = displayMetrics.widthPixels;



        ConstraintSet cs = new ConstraintSet();
        ConstraintLayout cl = findViewById(R.id.main_constraint_layout);
        cs.clone(cl);

        // On tablets the menu is 12% of the screen height, in pixels, used as its width. A 1600 px
        // tall screen gives 1600 − 1408 = 192 px.
        if(isTablet(MainActivity.this))
            cs.constrainWidth(R.id.main_menu_framelayout, (int) (dpHeight-(dpHeight*.88)));
        else
            cs.constrainHeight(R.id.main_menu_framelayout, PXTool.dip2px(getBaseContext(),64));
        cs.applyTo(cl);
        menuOpen = false;


    }

    private void setAwayModeDisableUI(){
        mIv_away_mode.setImageDrawable(getDrawable(R.drawable.away_mode));
        mIv_away_mode.setColorFilter(getResources().getColor(R.color.grey));
        mTv_away_mode.setTextColor(getResources().getColor(R.color.grey));
    }

    private void setAwayModeEnableUI(){
        mIv_away_mode.setImageDrawable(getDrawable(R.drawable.away_mode));
        mIv_away_mode.setColorFilter(getResources().getColor(R.color.colorSelect));
        mTv_away_mode.setTextColor(getResources().getColor(R.color.colorSelect));
    }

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

    private void sendTurnOffAway() {
        // The flag changes before anything is sent and regardless of the send results, so the UI
        // follows the requested state at once.
        awayModeSetting = false;
        final JSONObject awayModeOff = new JSONObject();
        try {
            awayModeOff.put("awayModeEnabled", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // When a group rather than a device is controlled, nothing is sent, but the flag and UI
        // still switch.
        if (currentControlledDevice != null) {
            // The same payload goes to the device's local IP and to its cloud shadow.
            NetworkManager.getInstance().setDataToDevice(awayModeOff, ShadowUtils.getDeviceIp(currentControlledDevice.realmGet$clientId()), null, null);
            NetworkManager.getInstance().updateShadowCloud(currentControlledDevice.realmGet$clientId(),
                    currentControlledDevice.getDeviceName(), awayModeOff,
                    shadow -> {
                    }, e -> {
                    });
        }

        // Uses the AfterSwitch variant because turning away mode off must also re-enable the icons
        // and sleep controls and reselect the controller.
        checkForAwayModeAfterSwitch();
    }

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
        // Turning on only needs the plain greyed-out state; no controller is reselected.
        checkForAwayMode();
    }

    /**
     * Throttles slider sends to at most one pending post every sendDelay ms (300). Moves made
     * while sendActive is true are dropped. sendActive is not cleared here, so whatever
     * sendRunnable does decides when the next post can be scheduled.
     */
    private void performSlidePower() {
        if(sendActive) return;       //if already active return

        sendActive = true;
        myHandler.postDelayed(sendRunnable, sendDelay);
    }

    private void initCloudLog(Realm realm) {
        // A single log row with logIndex 0 is kept; it is created with empty values only when
        // missing.
        ToCloudLogObject tcLogObj = realm.where(ToCloudLogObject.class).equalTo("logIndex",0).findFirst();
        if(tcLogObj == null) {
            tcLogObj = new ToCloudLogObject(0,"","",0L);
            // Joins a transaction the caller already opened; the commit below then also commits
            // the caller's pending writes.
            if(!realm.isInTransaction()) realm.beginTransaction();
            realm.copyToRealmOrUpdate(tcLogObj);
            if(realm.isInTransaction()) realm.commitTransaction();
        }

    }

    private void initUseTime(Realm realm) {
        String currentUserEmail = WacUserManager.getInstance().getEmail();
        UseTimeObject useTime = realm.where(UseTimeObject.class).equalTo("email",currentUserEmail).findFirst();
        if(useTime == null) {
            Calendar calendar = Calendar.getInstance();
            // The reset time is the next local midnight. Called at 15:30, it becomes 00:00:00.000
            // of the following day in the device's default time zone.
            calendar.add(Calendar.DATE,1);

            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            long resetTimeInMillis = calendar.getTimeInMillis();

            // A new record starts both counters at zero and both flags false, for the current
            // user's email.
            useTime = new UseTimeObject(currentUserEmail,resetTimeInMillis,0L,0L,false,false);

            if(!realm.isInTransaction()) realm.beginTransaction();
            realm.copyToRealmOrUpdate(useTime);
            // Commits unconditionally, including any transaction the caller had open before this
            // method.
            realm.commitTransaction();
        }
    }

    private void initData() {
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(new Intent(this, UpdateDataService.class), mServiceConnection, BIND_AUTO_CREATE);
        getAllDevices();
    }

    private void getAllDevices() {
        // With no disposable container the fetch is skipped, but shared devices are still
        // requested below.
        if (mCompositeDisposable != null) {
            // Success and error both rebuild the list from what Realm already holds, so a failed
            // fetch still shows locally saved controllers.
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

    public void setDeviceList() {
        // Network callbacks can arrive after the activity has started finishing; returning here
        // keeps them from touching views that are going away.
        if (this.isFinishing()) {
            return;
        }

        //check for saved controller

        Realm realm = Realm.getDefaultInstance();
        // copyFromRealm gives unmanaged copies, so the list and its objects stay usable without an
        // open Realm or transaction.
        allControllerObjects = realm.copyFromRealm( realm.where(ControllerObject.class).findAll());
        // Restores only the first saved controller, and only while away mode is off. A saved
        // device wins over a saved group, and a device without a client id selects nothing even
        // though index 1 is marked selected.
        if (allControllerObjects.size() > 0 && !awayModeSetting) {
            final ControllerObject savedController = allControllerObjects.get(0);
            adapter.setSelectedIndex(1);
            if (savedController.getDevice() != null) {
                final DeviceObject device = savedController.getDevice();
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
     */
    private static class DownloadTaskComplete implements DownloadTask.DownloadComplete {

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
                // count here is already one more than the attempt that just failed, so each
                // failure moves the retry chain one step closer to the limit.
                attemptToDownloadFirmware2(count, url, version);
            }
        }
    }

    public void checkToSeeIfFirmwareIsDownloaded() {

        // mkdir on an existing folder just returns false, so repeat calls are harmless.
        String folderPath = MyApplication.getContext().getFilesDir().toString() + "/Firmware";
        File folder = new File(folderPath);
        folder.mkdir();

        NetworkCenter.getLatestFWVers(mGetLatestFwCompletion);
    }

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
        // On the back stack, so Back removes the list and restores the previous extra frame.
        transaction.addToBackStack("BonjourListFragment");
        transaction.replace(R.id.main_extra_framelayout, BonjourListFragment.newInstance());
        transaction.commit();
    }

    /**
     * In the off branch this restores only background, visibility and away-mode styling. Icon,
     * sleep and fan-switch enabled states are left as they were, and no controller is reselected.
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
            // The natural-wind controls are disabled only when shown, but the icon is greyed in
            // either case.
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
            // Natural wind is re-enabled only when shown; its grey filter and text colour set on
            // entering away mode are not reset here.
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

}
