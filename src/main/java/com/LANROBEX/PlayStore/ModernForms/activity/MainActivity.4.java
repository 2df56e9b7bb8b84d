package com.LANROBEX.PlayStore.ModernForms.activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.LANROBEX.PlayStore.ModernForms.Animations.ResizeHeightAnimation;
import com.LANROBEX.PlayStore.ModernForms.Animations.ResizeWidthAnimation;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.GetDevicesResponse;
import com.LANROBEX.PlayStore.ModernForms.LevelSlider;
import com.LANROBEX.PlayStore.ModernForms.NetworkCenter;
import com.LANROBEX.PlayStore.ModernForms.Objects.ControllerObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.GroupObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.UseTimeObject;
import com.LANROBEX.PlayStore.ModernForms.PowerSlider;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.ShadowManager;
import com.LANROBEX.PlayStore.ModernForms.fragment.GroupsFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.SettingsFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.SummerWinterFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.schedule.SchedulesListFragment;
import com.LANROBEX.PlayStore.ModernForms.manager.NetworkManager;
import com.LANROBEX.PlayStore.ModernForms.service.IService;
import com.LANROBEX.PlayStore.ModernForms.utils.PrefUtils;
import com.LANROBEX.PlayStore.ModernForms.utils.ShadowUtils;
import com.google.gson.Gson;
import com.zentetec.light.common.utils.OnClickUtils;
import com.zentetec.light.common.utils.PXTool;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.realm.Realm;
import java.util.Calendar;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    ConstraintLayout menuFrame;
    boolean menuOpen;
    Button controllerButton;
    Button groupButton;
    Button scheduleButton;
    Button settingsButton;

    /**
     * Control changes are gathered in this JSON and sent together through sendRunnable, sendDelay
     * ms after the first change.
     */
    JSONObject awaitingChanged;
    /**
     * While true, a send is already scheduled, so later taps only add keys to awaitingChanged
     * instead of posting another callback.
     */
    boolean sendActive = false;
    Handler myHandler = new Handler();
    int sendDelay = 300;

    // Control View
    int currentFullScreen;
    /**
     * 0 means no extra panel, 1 the groups list and 2 the schedules list. currentFullScreen is 1
     * while the summer/winter picker is shown and 0 otherwise.
     */
    int currentExtra;
    FrameLayout secondaryFrame;
    FrameLayout fullScreenFrame;
    ImageButton powerButton;
    LevelSlider levelSlider;
    TextView levelText;
    ImageView fanDirection;
    ImageView fanSwitch;
    PowerSlider powerSlider;
    TextView currentDevice;
    ImageView localConnectionImageView;
    ImageView cloudConnectionImageView;
    DeviceRecyclerAdapter adapter;
    ProgressBar mProgressBar;

    GroupObject currentControlledGroup;
    DeviceObject currentControlledDevice;
    List<ControllerObject> allControllerObjects;

    private boolean isOnResume;

    private boolean isNature;

    private IService mIService;

    private CompositeDisposable mCompositeDisposable;

    public void finishedGroups() {
        Realm realm = Realm.getDefaultInstance();
        allControllerObjects = realm.copyFromRealm(realm.where(ControllerObject.class).findAll());

        if(currentControlledGroup != null){
            // The selected group may have been deleted. If its controller row is gone, the
            // selection is cleared and index -1 marks that nothing is selected.
            ControllerObject controller = realm.where(ControllerObject.class).equalTo("id", this.currentControlledGroup.getGroupId()).findFirst();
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

    public void didClickAMenuButton(View button){

        if (button == controllerButton){
            removeAllFragments();

            FragmentManager fragmentManager = getSupportFragmentManager();
            int backStackCount = fragmentManager.getBackStackEntryCount();
            // popBackStack only queues the pop. The stack is actually emptied when the queue is
            // next run.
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
            // Tapping the section that is already open only closes the menu, so the fragment is
            // not rebuilt.
            if (currentExtra != 1){
                currentExtra = 1;
                removeAllFragments();

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                int backStackCount = fragmentManager.getBackStackEntryCount();
                // These pops are queued before the transaction below is committed, so they run
                // first when executePendingTransactions drains the queue. The new fragment is
                // therefore not popped.
                for (int i = 0; i < backStackCount; i++) {
                    fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                transaction.replace(R.id.main_extra_framelayout, GroupsFragment.newInstance());
                // This does not throw if the activity state was already saved.
                // executePendingTransactions attaches the fragment before the frame is made
                // visible.
                transaction.commitAllowingStateLoss();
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
            // The settings button toggles the menu. Closing it also pops the "SettingsFragment"
            // back-stack entry that openMenu added.
            if (!menuOpen){
                openMenu();
            }else{
                closeMenu();
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.popBackStack();
            }
        }
    }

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

        // On tablets the menu widens to 88% of the screen width, for example 1080 px gives (int)
        // 950.4 = 950. On phones it grows to 455 dp tall.
        if (isTablet(this)) {
            ResizeWidthAnimation a = new ResizeWidthAnimation(menuFrame, (int) (widthPixels * 0.88));
            a.setDuration(500);
            menuFrame.startAnimation(a);
        } else {
            int availableHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 455, getResources().getDisplayMetrics()));
            ResizeHeightAnimation a = new ResizeHeightAnimation(menuFrame, availableHeight);
            a.setDuration(500);
            menuFrame.startAnimation(a);
        }
    }

    private void closeMenu(){
        // This does nothing when the menu is already closed, so the section buttons can call it
        // unconditionally.
        if (!menuOpen){
            return;
        }

        Resources res = getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        int heightPixels = metrics.heightPixels;
        float widthPixels = metrics.widthPixels;
        menuOpen = false;

        if (isTablet(this)) {
            // This reverses openMenu's width to the remaining 12%, for example 1080 px gives (int)
            // 129.6 = 129. The phone height goes back to a 64 dp bar.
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

    private void removeAllFragments(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        List<Fragment> fragmentsList = fragmentManager.getFragments();
        // Every attached fragment is removed, including the settings menu. With no fragments,
        // nothing is committed.
        if(!fragmentsList.isEmpty()){
            for(Fragment fragment : fragmentsList) {
                transaction.remove(fragment);
            }
            transaction.commit();
        }
    }

    public void didSelectFanSwitch(View button){
        // Quick repeated taps are ignored, and currentFullScreen stops a second picker from being
        // stacked on the first.
        if (OnClickUtils.isFastClick()) return;
        if (ShadowManager.getInstance().getCanControl()) {
            if (currentFullScreen != 1) {
                currentFullScreen = 1;
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.addToBackStack("SummerWinterFragment");
                // The picker starts from the slider's current hot/cold state.
                transaction.replace(R.id.main_fullscreen_framelayout, SummerWinterFragment.newInstance(levelSlider.getIsHot()));
                transaction.commit();
                fullScreenFrame.setVisibility(View.VISIBLE);
            }
        } else {
            toastOfflineMsg();
        }
    }

    public void didClickCancelFanSwitch(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack();
        if (currentFullScreen != 0){
            currentFullScreen = 0;
            fullScreenFrame.setVisibility(View.GONE);
        }
    }

    public void didClickOKFanSwithWithOption(boolean summerOn){
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack();

        // Only a real change of mode updates the icons and queues "fanDirection": summer on sends
        // "reverse", summer off sends "forward". A send is scheduled either way.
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

    public void didSelectFanIcon(View fanIcon){
        if (ShadowManager.getInstance().getCanControl()) {
            if (levelSlider.getIsOn()){
                // In nature mode the fan toggle changes nothing, but a send is still scheduled
                // below.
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

    public void didSelectBulbIcon(View bulbIcon){
        // The UVC tip appears only when the light is about to be switched on, on a G device, if
        // the user has not opted out, and on the main page. Confirming proceeds with the toggle;
        // cancelling leaves the state unchanged.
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

    private void performBulbIconClick(){
        if (ShadowManager.getInstance().getCanControl()) {
            if (powerSlider.getIsOn()){
                try {
                    awaitingChanged.put("lightOn",false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // G devices have their power level forced to 0 when switched off and set to 100
                // when switched on.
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

    public void didClickPowerButton(View powerButton){
        // Same tip rule as the bulb, but only when both fan and light are off, which is the case
        // where the power button turns things on.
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
    public void performPowerClick(){
        if (ShadowManager.getInstance().getCanControl()) {
            // Everything turns on only when both fan and light are off. If either is on, the
            // button turns both off.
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
        super.onResume();
        isOnResume = true;
        readyForResume();
        // mIService may not be bound yet, so updates are enabled only when it exists.
        if (mIService != null){
            mIService.setUpdateEnable(true);
        }
    }

    private boolean mIsGDevice;

    private boolean isExecutingControl;

    private void updateDeviceStatus(){
        // No status read is started while isExecutingControl is set.
        if (isExecutingControl){
            return;
        }

        if (currentControlledDevice != null) {
            // For a single device, local control takes precedence over the cloud. With neither
            // available, both connection icons show as disconnected.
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
                // With local control, groups are queried over LAN for all known IPs and also on
                // the cloud for all client ids. With cloud only, just this group's device ids are
                // checked.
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

    private void readyForResume(){
        setOrientation();

        checkToSeeIfFirmwareIsDownloaded();

        long currentTime = System.currentTimeMillis();
        SharedPreferences prefs = this.getSharedPreferences("WACPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // This records the resume time as the start of log saving, and any pending cloud-log send
        // is cancelled.
        editor.putLong("StartSaveLogTime", currentTime);
        editor.apply();

        NetworkCenter.downloadCloudLogSwitchStateFromS3();

        myHandler.removeCallbacks(sendLogToCloudRunnable);

        resumeForUseTime();
    }

    private void resumeForUseTime(){
        Realm realm = Realm.getDefaultInstance();
        UseTimeObject useTimeObject = realm.where(UseTimeObject.class).findFirst();
        // Nothing is tracked until a UseTimeObject exists.
        if(useTimeObject != null){
            // The detached copy can be modified outside a transaction and is written back with
            // copyToRealmOrUpdate.
            useTimeObject = realm.copyFromRealm(useTimeObject);
            long startTime = useTimeObject.getStartTime();
            long dayCount = useTimeObject.getDayCount();
            long useCount = useTimeObject.getUseCount();

            long currentTime = Calendar.getInstance().getTimeInMillis();
            // startTime holds the next local midnight, so this branch runs once per new day.
            // Example: a resume at 15:20 sets startTime to 00:00:00.000 of the following day.
            if(currentTime >= startTime){
                // A day counts only if it had at least 4 uses. dayCount stops at 7.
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

                // Joins a transaction that is already open instead of starting a nested one. It is
                // committed either way.
                if(!realm.isInTransaction()){
                    realm.beginTransaction();
                }
                realm.copyToRealmOrUpdate(useTimeObject);
                realm.commitTransaction();
            }
        }

    }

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
        // Without a disposable container no request is made, and the list is not refreshed here.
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
                            // Errors also refresh the list, so it falls back to whatever is
                            // already stored in Realm.
                            updateDeviceList();
                        }
                    })
            );
        }
    }

    public void updateDeviceList() {
        // Skips UI work once the activity is finishing.
        if (isFinishing()) {
            return;
        }

        Log.d("MainActivity", "getDevicesFromCLoud over");

        Realm localRealm = Realm.getDefaultInstance();
        allControllerObjects = localRealm.copyFromRealm(localRealm.where(ControllerObject.class).findAll());
        adapter.setAllDevices(allControllerObjects);

        ControllerObject controller = null;
        // The selected device or group is replaced with a fresh copy so name changes show. If it
        // no longer exists, the selection is dropped and the view is emptied below.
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


}
