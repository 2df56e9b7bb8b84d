package com.LANROBEX.PlayStore.ModernForms.activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.LANROBEX.PlayStore.ModernForms.FwUtils;
import com.LANROBEX.PlayStore.ModernForms.LevelSlider;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceShadow;
import com.LANROBEX.PlayStore.ModernForms.Objects.GroupObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.UseTimeObject;
import com.LANROBEX.PlayStore.ModernForms.PowerSlider;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.ShadowManager;
import com.LANROBEX.PlayStore.ModernForms.fragment.RateDialogFragment;
import com.LANROBEX.PlayStore.ModernForms.manager.NetworkManager;
import com.LANROBEX.PlayStore.ModernForms.manager.OTACheckManager;
import com.LANROBEX.PlayStore.ModernForms.utils.AppUtils;
import com.LANROBEX.PlayStore.ModernForms.utils.ShadowUtils;
import com.LANROBEX.PlayStore.ModernForms.utils.UVCUtils;
import com.zentetec.light.common.utils.LogUtil;
import io.realm.Realm;

public class MainActivity extends BaseActivity {
    /**
     * B: fields
     */
    TextView currentDevice, awayModeLabel, levelText, powerText;
    ProgressBar mProgressBar;
    DeviceObject currentControlledDevice;
    GroupObject currentControlledGroup;
    boolean connecting = false;
    boolean awayModeSetting = false;
    boolean mIsShowUVCBugDialog = false;
    PowerSlider powerSlider;
    LevelSlider levelSlider;
    ImageButton powerButton;
    ImageView localConnectionImageView, cloudConnectionImageView, fanDirection, fanIcon, fanSwitch, lightBulbIcon;
    private ImageView mIv_away_mode;
    private TextView mTv_away_mode;
    private boolean mIsGDevice;
    int power, level;
    private boolean isExecutingControl;
    private ImageView mNatural_wind;
    private TextView mTv_natural_wind;
    private boolean isNature;
    private boolean isSendTime = false;
    private boolean isActivityActive;
    private boolean isOnResume;
    int minutes = 120000;
    int getShadowDelay = 120000;
    private RateDialogFragment rateDialogFragment;
    private void checkToShowRateDialog() {
        Realm realm = Realm.getDefaultInstance();
        UseTimeObject useTimeObject = realm.where(UseTimeObject.class).findFirst();
        if(null != useTimeObject){
            // A detached copy can be changed outside a transaction. copyToRealmOrUpdate then
            // writes it back by primary key.
            UseTimeObject useTimeObject1 = realm.copyFromRealm(useTimeObject);
            long useCount = useTimeObject1.getUseCount();
            boolean like = useTimeObject1.getLike();
            long dayCount = useTimeObject1.getDayCount();
            long l = useCount + 1;
            // The use count stops at 10. A stored 10 gives l = 11, which is not saved, though l is
            // still logged below.
            if(l <=10){
                useTimeObject1.setUseCount(l);
                // Begin only if no transaction is open, and commit only if one is, so the write
                // works either way.
                if(!realm.isInTransaction()){
                    realm.beginTransaction();
                }
                realm.copyToRealmOrUpdate(useTimeObject1);
                if(realm.isInTransaction()){
                    realm.commitTransaction();
                }
                Log.d("MainActivity", "run: count="+l);
            }
            // This fires only when dayCount is exactly 7. Resetting it to 0 before the dialog
            // shows means it will not pop again until dayCount climbs back to 7. A liked record
            // never triggers it.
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
                // The fragment is reused, and the isAdded check stops a second show while it is
                // already on screen.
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
        if(isTablet(this)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }


    private boolean isTablet(Context context) {
        // A tablet needs both isNotLargePhone and a LARGE or bigger screen layout. Either check
        // failing gives portrait.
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
        // A null or empty device list skips the shadow check, clears the controls and shows the
        // group name. The toast appears only on the main page.
        if (groupObject.getDevices() != null && groupObject.getDevices().size() > 0) {
            // The shadow delay goes back to its default on every new selection.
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

    public void didSelectNewDevice(DeviceObject deviceObject) {
        // These per-device flags reset so the time send and UVC reminder can run again for the new
        // device.
        isSendTime = false;
        mIsShowUVCBugDialog = false;

        disableAway();
        // This flag is cleared again when updatesWithShadow runs.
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

    private void visibleAwayMode(boolean isVisible) {
        // GONE removes the views from the layout rather than just hiding them.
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
        // This is synchronized, so two shadow updates cannot interleave their view changes.
        isExecutingControl = false;
        DeviceShadow shadow = Realm.getDefaultInstance().where(DeviceShadow.class).equalTo("clientId", clientId).findFirst();
        setControlViewEnable(true);
        if (shadow != null) {
            // The progress bar is hidden only when a shadow exists. The missing-shadow path below
            // does not hide it here.
            this.mProgressBar.setVisibility(View.INVISIBLE);

            String firmware = shadow.getFirmwareVersion();
            String fwType = FwUtils.getFwType(firmware);
            powerSlider.setOnState(shadow.realmGet$lightOn());
            levelSlider.setOnState(shadow.realmGet$fanOn());
            // A G device has only on/off light, so power is forced to 100 or 0 and away mode is
            // hidden.
            if (UVCUtils.isGdevice(shadow)) {
                mIsGDevice = true;
                visibleAwayMode(false);
                powerSlider.setisGDevice(true);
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
            // This runs after the branch above, so groups hide away mode even for non-G shadows.
            if (currentControlledGroup != null) {
                visibleAwayMode(false);
            }


            level = levelSlider.getLevel();
            // Firmware must split into at least three dot-separated parts, or the connection
            // icons, fan level and OTA check below are all skipped. For "01.00.18", part 0 is "01"
            // and part 2 is 18.
            if (!TextUtils.isEmpty(fwType) && !TextUtils.isEmpty(firmware) && firmware.split("\\.").length >= 3) {
                String tempFirmware[] = firmware.split("\\.");
                boolean isVsdLtd7 = tempFirmware[0].equalsIgnoreCase("01");
                boolean isVsdLtd8 = tempFirmware[0].equalsIgnoreCase("02");
                boolean isUVC = fwType.equalsIgnoreCase("fw_uvc");
                int tmpLtd7Version = 0;
                if (isVsdLtd7) {
                    // Only "01" firmware reads a patch number, and it must be numeric or
                    // Integer.valueOf throws. For other prefixes it stays 0, so the ">= 18" checks
                    // below fail on their own.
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
                if (ShadowManager.getInstance().getCloudControl()) {
                    // The cloud icon is shown only for 01 firmware at patch 18 or later, for 02
                    // firmware, or for the fw_uvc type. "01.00.17" hides it whatever the cloud
                    // state.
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
                        // With no wind value, this block changes nothing, and setIsNature is not
                        // called, so the slider keeps the false set on selection.
                        if(null != shadow.realmGet$wind()){
                            mNatural_wind.setVisibility(View.VISIBLE);
                            mTv_natural_wind.setVisibility(View.VISIBLE);
                            if("true".equalsIgnoreCase(shadow.realmGet$wind())){
                                isNature = true;
                                setNatureOnUI();
                                // This exact firmware gets a fixed breeze level, slider 2 shown as
                                // LV1, which keeps the same 2:1 ratio as the general case.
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
                                            // The slider runs at twice the breeze level. A
                                            // windSpeed of "3" sets the slider to 6 and shows
                                            // "Breeze LV3". A null windSpeed leaves the level
                                            // untouched.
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
                // Groups never run the OTA check; only a single device does.
                if (currentControlledGroup == null) {
                    otaCheckProcess(clientId, firmware, fwType);
                }
            }
            // Nature mode greys out and disables the direction switch. Nothing in this method
            // enables it again.
            if(isNature){
                fanSwitch.setEnabled(false);
                fanSwitch.setImageDrawable(getDrawable(R.drawable.switch_grey));
                fanDirection.setImageDrawable(getDrawable(R.drawable.mode_icon_gray));
            }else {
                if(shadow.realmGet$fanDirection()!=null){
                    // Only "forward" counts as normal. Any other non-null direction shows the warm
                    // style and sets the slider to hot, and null leaves the current style.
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
            // This runs after the level branches, so the final fan icon or off state is decided
            // here.
            if (levelSlider.getIsOn()) {
                fanIcon.setImageDrawable(getDrawable(R.drawable.fan_icon_active));
            }else {
                setLevelOffui();
            }

            // Sleep timers take priority over normal timers. The last argument tells the label
            // which kind it shows.
            if (shadow.getFanSleepTimer() > 0 || shadow.getLightSleepTimer() > 0) {
                setSleepTimerLabel(true, shadow.getFanSleepTimer(), shadow.getLightSleepTimer(), true);
            } else if (shadow.getFanTimer() > 0 || shadow.getLightTimer() > 0) {
                setSleepTimerLabel(true, shadow.getFanTimer(), shadow.getLightTimer(), false);
            } else {
                setSleepTimerLabel(false, 0, 0, false);
            }

            // Away mode applies only to a single non-G device. Groups and G devices always get it
            // cleared.
            if (currentControlledGroup != null || mIsGDevice) {
                disableAway();
            } else if (currentControlledDevice != null) {
                awayModeSetting = shadow.realmGet$awayModeEnabled();
                checkForAwayMode();
            }
            // The UVC reminder shows at most once per selected device, because the flag is reset
            // only in didSelectNewDevice.
            if (currentControlledDevice != null && mIsGDevice && shadow.realmGet$uvcLampAtEol() && !mIsShowUVCBugDialog && isOnMainPage()) {
                mIsShowUVCBugDialog = true;
                showUVCReminderDialog(currentControlledDevice.getDeviceName(), (dialog, which) -> {
                    dialog.dismiss();
                    startActivityForResult(new Intent(this, WebviewActivity.class).putExtra("url", "https://www.fanmaker.example/locator/"), 11);
                }, (dialog, which) -> dialog.dismiss());
            }
        } else {
            Log.d("MainActivity:", " The Shadow object is missing or failed to be created.....");
            setControlViewEmpty();
        }
    }

    /**
     * This restores the normal background and makes the controls visible and enabled again, then
     * hides the away-mode label and toggle.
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

    private void setNatureOffUI() {
        mNatural_wind.setImageDrawable(getDrawable(R.drawable.wind_icon));
        // The same grey tints both the icon and its label.
        int color = getResources().getColor(R.color.grey);
        mNatural_wind.setColorFilter(color);
        mTv_natural_wind.setTextColor(color);
    }

    private void setNatureOnUI() {
        mTv_natural_wind.setTextColor(Color.parseColor("#6fcddd"));
        mNatural_wind.setImageDrawable(getDrawable(R.drawable.wind_icon));
        mNatural_wind.setColorFilter(1);
    }

    //B logic for firmware version update
    private String mCurrentOTAClientId;
    private String mCurrentFwType;

    private void otaCheckProcess(String clientId, String firmware, String fwType) {
        boolean isFileByFwType = FwUtils.isFileByFwType(fwType);
        // OTA prompts appear only while the activity is active, not finishing, and showing the
        // main page.
        if (!isActivityActive || isFinishing() || !isOnMainPage()){
            return;
        }
        // A client with no entry in localControlMap gets no OTA check at all, local or cloud.
        Boolean isLocal = ShadowManager.getInstance().localControlMap.get(clientId);
        if (null != isLocal && OTACheckManager.getInstance().isTimeNeedCheck(clientId)) {
            // These are kept in fields and then passed on to performCloudOTA.
            mCurrentOTAClientId = clientId;
            mCurrentFwType = fwType;
            String[] verStrArr = firmware.split("\\.");
            if (verStrArr.length >= 3 && OTACheckManager.getInstance().isNeedOTAByVer(firmware)) {
                LogUtil.d("local ="+isLocal+",clientId="+clientId+",ip ="+ShadowUtils.getDeviceIp(clientId));
                // Local OTA needs local control, a file-based firmware type, a local-OTA version
                // and a known device IP. If any of these fails, the cloud path is taken.
                if (isLocal && isFileByFwType && OTACheckManager.getInstance().isNeedLocalOTA(firmware) && !TextUtils.isEmpty(ShadowUtils.getDeviceIp(clientId))) {
                    // Without mUploadTaskCompletion, this returns and does not fall back to the
                    // cloud path.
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




    private void performCloudOTA(String clientId,String fwType){
        NetworkManager.getInstance().getCurrentFwCloudVersion(
                clientId, response -> {
                    if (null != response) {
                        String cloudFw = FwUtils.getCurrentCloudVer(fwType, response);
                        // The response arrives later, so the activity may be finishing by now. No
                        // dialog is shown then.
                        if (!isActivityActive || isFinishing()) return;
                        // An empty cloud version means no update is offered.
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
     * This is true only when not finishing, no fragment sits in the extra frame layout, and
     * isOnResume is set.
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
}
