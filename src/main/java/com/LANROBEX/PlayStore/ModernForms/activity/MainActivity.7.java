package com.LANROBEX.PlayStore.ModernForms.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.LANROBEX.PlayStore.ModernForms.Integrations.ecobee.EcobeeCodeFragment;
import com.LANROBEX.PlayStore.ModernForms.Integrations.ecobee.EcobeeDeviceListFragment;
import com.LANROBEX.PlayStore.ModernForms.Integrations.ecobee.EcobeeManager;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.FAQsResponse;
import com.LANROBEX.PlayStore.ModernForms.MyApplication;
import com.LANROBEX.PlayStore.ModernForms.NetworkCenter;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceShadow;
import com.LANROBEX.PlayStore.ModernForms.Objects.GroupObject;
import com.LANROBEX.PlayStore.ModernForms.PowerSlider;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.ShadowManager;
import com.LANROBEX.PlayStore.ModernForms.fragment.AccountFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.AddUserFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.AppInfoFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.DeviceInfoFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.DevicesFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.EditGroupFragment;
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
import com.LANROBEX.PlayStore.ModernForms.manager.NetworkManager;
import com.LANROBEX.PlayStore.ModernForms.manager.WacUserManager;
import com.LANROBEX.PlayStore.ModernForms.utils.PrefUtils;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import io.realm.Realm;
import io.realm.RealmResults;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the main screen and swaps pages into main_extra_framelayout. It also drives away mode,
 * account actions and step-wise brightness control for the current device.
 */
public class MainActivity extends BaseActivity  {
    /**
     * Checked by async callbacks before they touch the UI.
     */
    private boolean isActivityActive;

    BottomSheetDialog bottomSheet;

    // Current control device
    DeviceObject currentControlledDevice;
    /**
     * Holds the last device info page opened through startDeviceInfoPage.
     */
    DeviceInfoFragment currentInfoFragment;
    EditGroupFragment currentEditGroupFragment;
    private boolean mIsGDevice;
    boolean mIsShowUVCBugDialog = false;

    /******** Manage by Current Fragments *******/
    FrameLayout fullScreenFrame;
    FrameLayout secondaryFrame;
    /**
     * Set to 4 or 5 by the RF pairing methods to ignore repeat calls for a page already shown.
     */
    int currentFullScreen;

    public void didClickAddDevice() {
        Log.d("MainActivity:", "Did Click Add Device Bottom Sheet Action");
        // The sheet is closed before the next screen opens, so it does not stay up behind it.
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
        // Request code 11 sets the UVC bug dialog flag and dismisses the reminder, whatever the
        // result code.
        if (requestCode == 11) {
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

    /**
     * Only closes the sheet; no page changes.
     */
    public void didClickCancel(View v) {
        bottomSheet.dismiss();
    }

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
     * Local away-mode state. In this class only didSwitchAwayModeToggle flips it.
     */
    boolean awayModeSetting = false;
    /**
     * awayModeSetting picks turning away mode off or on. When the shadow reports no control, only
     * the offline toast shows.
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

    private void signOutNow() {
        // The user is signed out and the sale-right flag cleared before local data is removed and
        // login opens.
        WacUserManager.getInstance().signOut(this);
        /* Clear User's Sale Rights */
        PrefUtils.writeBoolean("key_user_sale_right", false);
        // before jump to login page, remove all the devices data from realm.
        Realm realm = Realm.getDefaultInstance();
        // Realm throws if beginTransaction is called while a transaction is already open. The
        // unconditional commit below therefore commits whichever transaction is open, this one or
        // an enclosing one.
        if (!realm.isInTransaction()) {
            realm.beginTransaction();
        }
        // Sign-out clears only DeviceShadow rows; other Realm tables are kept. deleteUserSuccess
        // wipes everything with deleteAll before calling this.
        RealmResults<DeviceShadow> shadows = realm.where(DeviceShadow.class).findAll();
        shadows.deleteAllFromRealm();
        realm.commitTransaction();

        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
        // Finishing removes this activity, so back from login does not return here.
        finish();
    }

    public void didClickDeleteUser() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<DeviceObject> results = realm.where(DeviceObject.class).findAll();
        // Account deletion is refused while any DeviceObject is stored; with 3 devices the title
        // reads "You have 3 devices".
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
                // A null response counts as failure, the same as the error callback.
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
        // This runs from a network callback, so the UI is touched only while the activity is
        // active and not finishing.
        if (!this.isFinishing() && isActivityActive) {
            dismissLoading();
            toastMsg("Failed to delete.");
        }
    }

    public void didClickExitAwayMode() {
        fullScreenFrame.setVisibility(View.GONE);
    }

    public void didSwitchAwayModeToggle() {
        // The flag is flipped first, and the request then sends the new state.
        awayModeSetting = !awayModeSetting;
        if (awayModeSetting) {
            sendTurnOnAway();
        } else {
            sendTurnOffAway();
        }
    }

    /**************************************** Google Home Button Clicked **************************************/
    public void didClickGoogleHomeButton() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack("SmartHomeFragment");
        // The argument picks which smart home page to show; Alexa and SmartThings use 2 and 3.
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
        showLoading(null, null, false);
        // Loading is dismissed whatever the result. A non-null error leads to account linking,
        // otherwise the device list opens. The page switch is skipped if the activity is no longer
        // active or is finishing.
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

    private void showAccountLinkingView() {
        // The fragment switch is posted to the UI thread and committed allowing state loss, so it
        // does not throw whichever thread the callback arrives on.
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
            // A device other than the one already being controlled is checked first. A local
            // result opens the page only when isOK. A cloud result opens it whether or not it
            // succeeded.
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
        // Both check callbacks in didClickADevice can lead here, so this guard keeps a second
        // DeviceInfoFragment from being pushed while one is already on top. dismissLoading still
        // runs either way.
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
        // Value 4 marks the pairing page as showing, so repeated calls while it is up do nothing.
        // The full-screen frame is hidden in favour of the secondary frame.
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
        // Value 5 marks the result page as showing. This replace is not recorded on the back
        // stack.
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
        // This replace is not recorded on the back stack. The shared device list is requested
        // again after an invite.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_extra_framelayout, InviteConfirmationFragment.newInstance());
        transaction.commitAllowingStateLoss();
        getAllSharedDevices();
    }

    public void didClickAFAQ(FAQsResponse.FAQObject singleFAQ) {
        // The FAQ is passed to the page as a JSON string.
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
                // Once the activity is finishing, the result is dropped. Success is announced
                // through a local broadcast on the application context; failure is only logged.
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
        // isValid is checked before getGroupId because reading a deleted or closed Realm object
        // throws. Otherwise the editor gets an empty id.
        currentEditGroupFragment = EditGroupFragment.newInstance(group != null && group.isValid()
                ? group.getGroupId() : "");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack("EditGroupFragment");
        transaction.replace(R.id.main_extra_framelayout, currentEditGroupFragment);
        transaction.commit();
    }

    /************************************* RealTime power controllers ************************************/
    int power;
    JSONObject awaitingChanged;
    PowerSlider powerSlider;
    /**
     * A G device jumps straight to 100. Others step up by 10, capped at 100: 95 becomes 100, and
     * 100 stays 100. The new state is queued in awaitingChanged before it is sent.
     */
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
            // At full power on a G device, the tip dialog shows unless the user has opted out or
            // another page is open. Only the confirm button sends the change; cancel turns the
            // slider off without calling performSlidePower. checkAllStates runs on both paths.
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
     * Each tap lowers power by 10. At 0 nothing is sent. A drop to 0 or below clamps to 0 and
     * queues only lightOn false, e.g. 5 becomes -5, then 0. For a G device any step down turns the
     * light fully off and sets power to 0.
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

}
