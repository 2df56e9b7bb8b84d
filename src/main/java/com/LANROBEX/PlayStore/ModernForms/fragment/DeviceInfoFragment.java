/*
 * Shows one device's details and lets the user change them: name, photo, adaptive learning, UVC
 * auto-off, timezone, reboot, factory reset, firmware update, remote controls and a reset-reason
 * readout. The client id comes from the arguments. initData reads that id's DeviceObject,
 * DeviceShadow and ControllerObject from Realm as unmanaged copies and fills the views from them.
 * A local broadcast runs initData again whenever the shadow is updated elsewhere. onClick sends
 * each tap to an action that posts JSON to the device's local IP, or to the cloud when local
 * control is off, and the async callbacks check the host activity and isAdded before they touch
 * views. onResume reloads data, starts the reset-reason poll and pushes the timezone; onPause and
 * onDestroyView stop the poll.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.LANROBEX.PlayStore.ModernForms.FwUtils;
import com.LANROBEX.PlayStore.ModernForms.ImagePro;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.UpdateDeviceResponse;
import com.LANROBEX.PlayStore.ModernForms.MyApplication;
import com.LANROBEX.PlayStore.ModernForms.NetworkCenter;
import com.LANROBEX.PlayStore.ModernForms.Objects.ControllerObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceShadow;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.ShadowManager;
import com.LANROBEX.PlayStore.ModernForms.UploadTask;
import com.LANROBEX.PlayStore.ModernForms.activity.EditRemoteActivity;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;
import com.LANROBEX.PlayStore.ModernForms.adapter.TimeZoneAdapter;
import com.LANROBEX.PlayStore.ModernForms.bean.RemoteCtrlBean;
import com.LANROBEX.PlayStore.ModernForms.bean.TimezoneBean;
import com.LANROBEX.PlayStore.ModernForms.dialog.UVCAutoOffDialog;
import com.LANROBEX.PlayStore.ModernForms.manager.NetworkManager;
import com.LANROBEX.PlayStore.ModernForms.manager.OTACheckManager;
import com.LANROBEX.PlayStore.ModernForms.manager.WacUserManager;
import com.LANROBEX.PlayStore.ModernForms.utils.BitmapUtils;
import com.LANROBEX.PlayStore.ModernForms.utils.MyTimeUtils;
import com.LANROBEX.PlayStore.ModernForms.utils.PrefUtils;
import com.LANROBEX.PlayStore.ModernForms.utils.ShadowUtils;
import com.LANROBEX.PlayStore.ModernForms.utils.UVCUtils;
import com.android.volley.Response;
import com.zentetec.light.common.adapter.CustomBaseAdapter;
import com.zentetec.light.common.dialog.EditNameDialogFragment;
import com.zentetec.light.common.dialog.MsgDialogFragment;
import com.zentetec.light.common.utils.LinearItemDivider;
import com.zentetec.light.common.utils.LogUtil;
import com.zentetec.light.common.utils.NetUtils;
import com.zentetec.light.common.utils.OnClickUtils;
import com.zentetec.light.common.utils.PXTool;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every clickable view shares this one listener, so onClick has to tell the views apart by
 * identity, and it rejects every tap when no client id is set.
 */
public class DeviceInfoFragment extends Fragment implements View.OnClickListener
{
    private static final String TAG = "DeviceInfoFragment";
    /**
     * These view references are bound in onCreateView, so any method that writes to them must run
     * after the view exists.
     */
    TextView deviceName, sddpNotifyID, rebootButton, resetButton, firmwareVersion, localIP, fwButton, sddpNotifyButton, macAddress, editPhotoButton, editNameButton, editRemoteBt;
    /**
     * Holds the firmware string from the last initData; didClickFWChecking reads the shadow
     * directly instead.
     */
    String currentFwVersion;
    /**
     * Opened in initData and used again by the name and photo callbacks for their writes; it stays
     * null when initData returned early because the client id was empty.
     */
    private Realm mRealm;
    ImageView deviceImage, adaptiveLearning;
    /**
     * Holds the one plain AlertDialog; tipDialog and didClickRebootDevice dismiss the previous
     * dialog through dismissNorDialog before they store a new one here.
     */
    private AlertDialog mDialog = null;
    /**
     * Created on the first photo tap and kept, so the permission result and the camera or gallery
     * result can reach the same picker instance.
     */
    private ImagePro mImagePro;

    View mView;
    /**
     * These three are detached copies, so editing them changes nothing in the database until
     * copyToRealmOrUpdate runs inside a transaction.
     */
    DeviceShadow theShadow;
    DeviceObject theObject;
    /**
     * initData assigns these only when its query finds a row, so if a later query finds nothing
     * the older copy stays in place.
     */
    ControllerObject theControllerObject;
    /**
     * Bound to the main looper, so the reset-reason runnable it posts runs on the UI thread and
     * may set text directly.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    // OTA
    private String mCurrentFwType;
    /**
     * Read and written only by isFastDoubleClick.
     */
    long lastClickTime;
    /**
     * Request code that onRequestPermissionsResult compares against before it retries the image
     * picker.
     */
    public static final int REQUESTIMAGE = 13;

    /**
     * True from onCreate, onResume and onViewStateRestored; false after onSaveInstanceState,
     * onStop and onDestroyView. Dialog and navigation code checks it so that nothing is shown or
     * popped while the fragment is not in an active state.
     */
    private boolean isFragmentActive;
    /**
     * Set in onAttach and cleared in onDetach; the async callbacks test it for null before they
     * touch the activity.
     */
    public MainActivity mMainActivity;

    public TextView mTv_remoteControl;               // remote control
    /**
     * Rebuilt from the device response on every remote-control tap and passed to the remote list
     * page.
     */
    public ArrayList<RemoteCtrlBean> mRemoteCtrlBeanList;

    public static final String TAG_EDITNAME_DIALOG = "tag_editname_dialog";
    /**
     * Only one name dialog is tracked; showEditNameDialog dismisses the previous one before it
     * shows a new one.
     */
    private EditNameDialogFragment mEditNameDialogFragment;

    private static final String TAG_MSG_DIALOG = "MsgDialogFragment";
    /**
     * Only one OTA message dialog is tracked at a time; showOTADialog dismisses it first.
     */
    private MsgDialogFragment mOTADialog;

    private static final String TAG_UVC_AUTO_OFF_DIALOG = "uvc_auto_off_dialog";
    /**
     * Only one auto-off dialog is tracked; showUVCAutoOffDialog clears it before it creates
     * another.
     */
    private UVCAutoOffDialog mUvcAutoOffDialog;

    /**
     * Local mirror of the shadow's auto-off state. The dialog handlers update it before the device
     * confirms anything, and initData overwrites it from the shadow on the next reload.
     */
    private boolean mUvcAutoOffEnabled;
    /**
     * Minutes shown in the auto-off label and used to seed the auto-off dialog; the label omits it
     * when it is negative.
     */
    private int mUvcAutoOffTimeInMins;

    public  LinearLayout mSelect_time_zone;
    public TextView mTv_time_zone_value;

    private boolean isFirstCome = true ;
    /**
     * Read from the arguments in onCreate. When it is empty, initData shows placeholders and
     * onClick only shows a toast.
     */
    private String mClientId;
    /**
     * The adapter is built on this list object, so it is refilled in place with clear and addAll
     * rather than replaced, which keeps the adapter and the list in step.
     */
    private List<TimezoneBean> mTimezoneList = new ArrayList<>();
    private TimeZoneAdapter mTimeZoneAdapter;
    /**
     * Built on the first timezone tap and reused for every later one.
     */
    private PopupWindow mTimezonePopupWindow;

    // uvc
    private TextView mTv_uvc_useTime,mBt_uvc_reset,mTv_uvc_auto_off;
    private ImageView mSwitch_uvc_auto_off;
    private TextView mBt_device_health;

    private TextView mTv_show_device_reset_reason ;
    /**
     * Milliseconds between reset-reason polls after a response or an error.
     */
    public static final int DELAY_CHECK_RESET_REASON = 15000;


    /**
     * The client id goes into the arguments bundle, so onCreate can read it again when the system
     * recreates the fragment.
     */
    public static DeviceInfoFragment newInstance(String clientId) {
        DeviceInfoFragment fragment = new DeviceInfoFragment();
        Bundle args = new Bundle();
        args.putString("clientId", clientId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // onAttach has already run before this point, so mMainActivity is set when the receiver is
        // registered below.
        super.onCreate(savedInstanceState);

        isFragmentActive = true;
        if (getArguments() != null) {
            mClientId = getArguments().getString("clientId");
        }
        // Registered here and unregistered in onDestroy, so the receiver outlives view recreation;
        // every broadcast it gets calls initData.
        LocalBroadcastManager.getInstance(mMainActivity).registerReceiver(mMessageReceiver, new IntentFilter("com.LANROBEX.PlayStore.ModernForms.TheShadowHasBeenUpdated"));
    }

    @Override
    public void onDestroy()
    {
        // Unregister since the fragment is about to be destroyed.
        LocalBroadcastManager.getInstance(mMainActivity).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container , Bundle savedInstanceState)
    {
        // All view lookups and listeners are set up here; initData, which fills the values, runs
        // later from onResume.
        mView = inflater.inflate(R.layout.fragment_device_info, container, false);
        editNameButton = mView.findViewById(R.id.deviceinfo_editname_button);
        editNameButton.setOnClickListener(this);
        editRemoteBt = mView.findViewById(R.id.remote_edit_button);
        editRemoteBt.setOnClickListener(this);
        rebootButton = (TextView) mView.findViewById(R.id.deviceinfo_reboot_button);
        rebootButton.setOnClickListener(this);
        resetButton = (TextView) mView.findViewById(R.id.deviceinfo_reset_button);
        resetButton.setOnClickListener(this);
        fwButton = (TextView) mView.findViewById(R.id.devicefw_check_button);
        fwButton.setOnClickListener(this);
        // Re-enabled on each view creation; initData disables it when no shadow is found.
        fwButton.setEnabled(true);
        sddpNotifyButton = (TextView) mView.findViewById(R.id.sddp_notify_button);
        sddpNotifyButton.setOnClickListener(this);
        // The SDDP notify label and button start visible and are hidden or shown by initData from
        // the firmware version.
        sddpNotifyID = (TextView) mView.findViewById(R.id.textView98);

        editPhotoButton = mView.findViewById(R.id.deviceinfo_editphoto_button);
        editPhotoButton.setOnClickListener(this);
        deviceName = (TextView) mView.findViewById(R.id.deviceinfo_name_textview);
        macAddress = (TextView) mView.findViewById(R.id.tv_mac_textview);
        firmwareVersion = (TextView) mView.findViewById(R.id.deviceinfo_firmware_textview);
        deviceImage = (ImageView) mView.findViewById(R.id.deviceinfo_device_image);
        localIP = (TextView) mView.findViewById(R.id.deviceinfo_IP_textview);

        adaptiveLearning  = (ImageView) mView.findViewById(R.id.deviceinfo_adaptive_image);
        adaptiveLearning.setOnClickListener(this);

        mTv_remoteControl = mView.findViewById(R.id.tv_remoteControl);
        mTv_remoteControl.setOnClickListener(this);

        mTv_time_zone_value = mView.findViewById(R.id.tv_time_zone_value);
        mSelect_time_zone = mView.findViewById(R.id.ll_device_info_time_zone);
        mSelect_time_zone.setOnClickListener(this);

        mBt_device_health = mView.findViewById(R.id.bt_device_health);
        mBt_device_health.setOnClickListener(this);

        mTv_uvc_useTime = mView.findViewById(R.id.tv_uvc_reset);
        mBt_uvc_reset = mView.findViewById(R.id.bt_uvc_reset);
        mBt_uvc_reset.setOnClickListener(this);

        mTv_uvc_auto_off = mView.findViewById(R.id.tv_uvc_auto_off);
        mSwitch_uvc_auto_off = mView.findViewById(R.id.switch_uvc_auto_off);
        mSwitch_uvc_auto_off.setOnClickListener(this);

        mTv_show_device_reset_reason = mView.findViewById(R.id.tv_show_device_reset_reason);

        // adaptive to different dpi devices
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Builds a black rounded frame with a white stroke behind the device photo.
        GradientDrawable gd = new GradientDrawable();//创建drawable
        gd.setColor(Color.BLACK);
        // The corner radius scales with density: at density 3.0 it is 30 * 3 = 90 px, so the
        // roundness looks the same across screens.
        gd.setCornerRadius(dm.density * 30);//设置圆角
        // The stroke width and the padding below are raw pixels, not dp; the 3 px padding keeps
        // the image inside the 3 px white stroke.
        gd.setStroke(3,Color.WHITE);//描边
        deviceImage.setBackground(gd);
        deviceImage.setPadding(3,3,3,3);// in pixels （left, top, right, bottom）


        // originSize is in pixels. A tap on the MAC row switches between this size and 1.5 times
        // it, truncated; 42 px becomes 63 px, for example. Each value goes through px2sp because
        // setTextSize(float) expects sp.
        final int  originSize = getResources().getDimensionPixelSize(R.dimen.text_14);
        // Reset on each view creation, so the MAC text always starts at its normal size.
        isLarge = false;
        mView.findViewById(R.id.ll_device_info_mac_address).
                setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

               if (!isLarge){
                         float scale = 1.5f;
                         int bigSize = (int) (originSize * scale );
                         macAddress.setTextSize(PXTool.px2sp(requireContext(),bigSize));
               } else {
                   macAddress.setTextSize(PXTool.px2sp(requireContext(),originSize));
               }

                // Flipped after the size change, so the next tap reverses it.
                isLarge = !isLarge;
            }
        });

        mTv_show_device_reset_reason.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
               // A long press copies the trimmed reset-reason text to the clipboard, and does
               // nothing when that text is empty.
               String copyStr = mTv_show_device_reset_reason.getText().toString().trim();
               if (!TextUtils.isEmpty(copyStr)){
                   ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                   ClipData globalClip = ClipData.newPlainText("newPlainTextLabel", copyStr);

                   clipboard.setPrimaryClip(globalClip);
               }
                // Returning false leaves the long press unconsumed, so other long-click handling
                // on this view may still run.
                return false;
            }
        });

        return mView;
    }

  private boolean isLarge;
    private Disposable resetReasonDisposable;

    /**
     * Polls the device's dynamic shadow for reset reason codes. The next run is queued 15 s after
     * a response or an error, and 3 s later when no local IP is known yet. The loop stops when
     * onPause or onDestroyView removes the pending runnable and disposes the pending request, and
     * onResume starts it again.
     */
    private void getResetReasonCode() {
        // An IP is needed to reach the device locally; getlocalIpString prefers the shadow's IP
        // over the controller object's.
        if ( !  TextUtils.isEmpty(getlocalIpString())){
            resetReasonDisposable = NetworkManager.getInstance().getUtilityDynamicShadowLocal(getlocalIpString(), new Consumer<JSONObject>() {
                @Override
                public void accept(final JSONObject response) throws Exception {
                    // The next poll is queued before the text is touched, so a response without
                    // reason codes still keeps the loop running.
                    handler.postDelayed(checkResetReasonRunnable,DELAY_CHECK_RESET_REASON);

                    // The label changes only when FrCodes is non-empty, so the last codes seen
                    // stay on screen.
                    if ( ! TextUtils.isEmpty(response.optString("FrCodes")))
                        mTv_show_device_reset_reason.setText(response.optString("FrCodes"));
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    // Errors get the same 15 s delay as successes, so an unreachable device is
                    // polled again rather than dropped.
                    handler.postDelayed(checkResetReasonRunnable,DELAY_CHECK_RESET_REASON);
                }
            });
        } else{
            // With no IP yet the retry comes after 3 s instead of 15 s; a shadow broadcast can
            // supply an IP through initData in the meantime.
            handler.postDelayed(checkResetReasonRunnable,3000);
        }
    }
    /**
     * One runnable instance is both posted and removed, so removeCallbacks in stopResetReasonPoll
     * can cancel the pending run.
     */
    private Runnable checkResetReasonRunnable = new Runnable() {
        @Override
        public void run() {
            getResetReasonCode();
        }
    };

    /**
     * Reloads the three stored objects for mClientId and writes their values into the views; it is
     * called from onResume and from the shadow broadcast.
     */
    private void initData() {
        // No device selected: every field is set to a placeholder, the optional rows are hidden,
        // and Realm is never opened.
        if (TextUtils.isEmpty(mClientId)){
            deviceName.setText("");
            macAddress.setText("--:--");
            localIP.setText("Local IP Address: --.--");
            firmwareVersion.setText("Firmware Version: --:--");
            visibleUVCview(View.GONE);
            adaptiveLearning.setImageDrawable(mMainActivity.getDrawable(R.drawable.switch_grey));
            deviceImage.setImageDrawable(null);
            mTv_remoteControl.setVisibility(View.GONE);
            sddpNotifyID.setVisibility(View.GONE);
            sddpNotifyButton.setVisibility(View.GONE);
            return;
        }

        // copyFromRealm below gives detached objects, so later edits to the fields need no open
        // transaction until they are written back.
        mRealm = Realm.getDefaultInstance();
        DeviceObject tempDeviceObject = mRealm.where(DeviceObject.class).equalTo("clientId", mClientId).findFirst();
        if (tempDeviceObject != null) {
            theObject = mRealm.copyFromRealm(tempDeviceObject);
        }

        DeviceShadow tempDeviceShadow = mRealm.where(DeviceShadow.class).equalTo("clientId", mClientId).findFirst();
        if (tempDeviceShadow != null) {
            theShadow = mRealm.copyFromRealm(tempDeviceShadow);
        }

        // The controller row is matched on its "id" column, while the other two match on
        // "clientId".
        ControllerObject tempControllerObject = mRealm.where(ControllerObject.class).equalTo("id", mClientId).findFirst();
        if (tempControllerObject != null) {
            theControllerObject = mRealm.copyFromRealm(tempControllerObject);
        }

        if (theShadow != null)
        {
            if (theShadow.getMac() != null)
            {
                macAddress.setText(theShadow.getMac());
            } else{
                macAddress.setText("--:--");
            }
            // The IP comes from the shadow first and the controller object second; the placeholder
            // is set only when there is no controller object.
            if (!TextUtils.isEmpty(theShadow.getLocalIP()))
            {
                String localIPString = "Local IP Address: " + theShadow.getLocalIP();
                localIP.setText(localIPString);
            }
            else if (theControllerObject != null)
            {
                if (!TextUtils.isEmpty(theControllerObject.getLocalIP())) {
                    String localIPString = "Local IP Address: " + theControllerObject.getLocalIP();
                    localIP.setText(localIPString);
                }
            } else{
                localIP.setText("Local IP Address: --.--");
            }

            currentFwVersion = theShadow.getFirmwareVersion();
            if (currentFwVersion != null)
            {
                String versionString = "Firmware Version: " + currentFwVersion;
                firmwareVersion.setText(versionString);

                // Check version #, disable certain menu items as needed
                String[] versionParts = currentFwVersion.split("\\.");
                int[] versionNumber = new int[] {0, 0, 0};
                Log.d("DeviceInfo:", "FW version length:" +versionParts.length);
                for (int idx=0; (idx<3) && (idx<versionParts.length); idx++)
                {
                    try {
                        versionNumber[idx] = Integer.parseInt(versionParts[idx]);
                        Log.d("DeviceInfo:", "FW version:" + versionNumber[idx]);
                    } catch (NumberFormatException e) {
                        Log.d("DeviceInfo:", "Not a valid FW version number");
                    }
                }
                // The SDDP row is hidden first, so only the version rules below can show it again.
                sddpNotifyID.setVisibility(View.GONE);
                sddpNotifyButton.setVisibility(View.GONE);

                // Major 2 or higher shows the remote-control entry and the SDDP row. Major 1 hides
                // the remote entry and shows SDDP only from third part 22 up, so 1.0.21 hides it
                // and 1.0.22 shows it. Any other major value leaves the remote entry as it was.
                if (versionNumber[0] >= 2) {
                    mTv_remoteControl.setVisibility(View.VISIBLE);
                    sddpNotifyID.setVisibility(View.VISIBLE);
                    sddpNotifyButton.setVisibility(View.VISIBLE);
                } else if (versionNumber[0] == 1) {

                    mTv_remoteControl.setVisibility(View.GONE);

                    if (versionNumber[2] >= 22) {
                        sddpNotifyID.setVisibility(View.VISIBLE);
                        sddpNotifyButton.setVisibility(View.VISIBLE);
                    }
                }
            }
            else
            {
                firmwareVersion.setText("Firmware Version: --:--");
            }

            // The switch image reflects the stored adaptiveLearning flag: the warm image when it
            // is on, the grey one when it is off.
            if (theShadow.getAdaptiveLearning())
                adaptiveLearning.setImageDrawable(mMainActivity.getDrawable(R.drawable.warm_switch));
            else
                adaptiveLearning.setImageDrawable(mMainActivity.getDrawable(R.drawable.switch_grey));

            // This runs after the version checks, so when UVCUtils.isGdevice accepts the shadow
            // the remote-control entry is shown whatever the firmware major is.
            if (UVCUtils.isGdevice(theShadow)){
                visibleUVCview(View.VISIBLE);
                mTv_remoteControl.setVisibility(View.VISIBLE);
                String useTimeStr = MyTimeUtils.getUVCTimeStr(theShadow.getUvcUsageInMins());
                mTv_uvc_useTime.setText(useTimeStr);
                // The auto-off mirror fields are reloaded from the shadow here, which drops any
                // local change the device did not keep.
                mUvcAutoOffTimeInMins = theShadow.getUvcAutoOffTimeInMins();
                mUvcAutoOffEnabled = theShadow.isUvcAutoOffEnabled();
                updateAutoOffUI();
            } else {
                visibleUVCview(View.GONE);
            }

            // The stored reason codes fill the label only when present, otherwise the text from
            // the last poll or reload stays.
            if ( ! TextUtils.isEmpty(theShadow.realmGet$FrCodes())){
                mTv_show_device_reset_reason.setText(theShadow.realmGet$FrCodes());
            }

        } else{
            firmwareVersion.setText("Firmware Version: --:--");
            macAddress.setText("--:--");
            localIP.setText("Local IP Address: --.--");

            adaptiveLearning.setImageDrawable(mMainActivity.getDrawable(R.drawable.switch_grey));
            // The firmware button is disabled only in this no-shadow branch; it comes back on the
            // next onCreateView.
            fwButton.setEnabled(false);
            visibleUVCview(View.GONE);
        }

        if (theObject != null)
        {
            deviceName.setText(theObject.getDeviceName());
            // The photo is cached on disk under its objectKey. If that file is missing, it is
            // downloaded; with no objectKey the image view is left as it is.
            if (!TextUtils.isEmpty(theObject.realmGet$objectKey())) {
                File imFile = BitmapUtils.getImageFile(theObject.realmGet$objectKey());
                if (imFile != null && imFile.exists()) {
                    deviceImage.setImageDrawable(BitmapUtils.getRoundedBitmap(imFile.getAbsolutePath()));
                } else {
                    downloadImageForDevice();
                }
            }
        }
    }

    /**
     * Picks the switch image from mUvcAutoOffEnabled and builds the label. Minutes are appended
     * only when auto-off is enabled and the value is 0 or more: enabled with 30 gives "<auto_off
     * text>: 30", disabled gives the bare text.
     */
    private void updateAutoOffUI() {
        @DrawableRes int switchImage ;
        if (mUvcAutoOffEnabled)
            switchImage = R.drawable.warm_switch;
        else
            switchImage = R.drawable.switch_grey;

        mSwitch_uvc_auto_off.setImageDrawable(mMainActivity.getDrawable(switchImage));

        if (mUvcAutoOffTimeInMins >= 0 && mUvcAutoOffEnabled){
            mTv_uvc_auto_off.setText(String.format(getString(R.string.auto_off)+ ": %d", mUvcAutoOffTimeInMins));
        } else {
            mTv_uvc_auto_off.setText(String.format(getString(R.string.auto_off)));
        }
    }

    /**
     * The four UVC views are always shown or hidden together.
     */
    private void visibleUVCview(int visibility ) {
        mTv_uvc_useTime.setVisibility(visibility);
        mBt_uvc_reset.setVisibility(visibility);
        mSwitch_uvc_auto_off.setVisibility(visibility);
        mTv_uvc_auto_off.setVisibility(visibility);
    }

    @Override
    public void onClick(View view)
    {
        // No action below runs without a client id, since each of them needs the device's stored
        // data or its IP.
        if (TextUtils.isEmpty(mClientId)){
            Toast.makeText(mMainActivity, "No device now.", Toast.LENGTH_LONG).show();
            return;
        }

        if (view == editNameButton) {
            if (OnClickUtils.isFastClick()) return;
            didClickEditName();
        }
        else if (view == editPhotoButton) {
            if (OnClickUtils.isFastClick()) return;
            didClickTakePhoto();
        }
        else if (view == rebootButton) {
            if (OnClickUtils.isFastClick()) return;
            didClickRebootDevice();
        }
        else if (view == resetButton) {
            // The reset page needs theObject's client id, so the tap is ignored when no
            // DeviceObject was loaded.
            if (OnClickUtils.isFastClick() || theObject == null) return;
            openResetpage();
        }
        else if (view == adaptiveLearning) {
            if (OnClickUtils.isFastClick()) return;
            didClickAdaptiveLearning();
        }
        else if(view == editRemoteBt){
            if (OnClickUtils.isFastClick()) return;

            // Editing remotes talks to the device directly, so it needs both a local IP and the
            // local-control flag from ShadowManager.
            if (TextUtils.isEmpty(getlocalIpString())
                    || !ShadowManager.getInstance().getLocalControl()) {
                Toast.makeText(mMainActivity, getDeviceNotLocalTip(), Toast.LENGTH_LONG).show();
                return;
            }

            if (mMainActivity != null){
                // The edit screen receives the local IP and two flags computed from the shadow:
                // UVCUtils.isGdevice and ShadowUtils.isG3Fan.
                startActivity(new Intent(mMainActivity,EditRemoteActivity.class)
                        .putExtra("arg_param_ip",getlocalIpString())
                        .putExtra("arg_param_isuvc", UVCUtils.isGdevice(theShadow))
                        .putExtra("arg_param_isG3",ShadowUtils.isG3Fan(theShadow)));
            }


        }
        else if (view == fwButton) {
            if (OnClickUtils.isFastClick()) return;
            didClickFWChecking();
        } else if (view == mTv_remoteControl) {
            if (OnClickUtils.isFastClick()) return;
            didClickRemoteControl();
        }
        else if (view == sddpNotifyButton) {
            if (OnClickUtils.isFastClick()) return;
            if (mMainActivity != null)
                sendSSIDNotifyToDevice();
        }
        else if (view == mSelect_time_zone){
            // The timezone row is the one branch without a fast-click guard; repeated taps reopen
            // the same popup.
            if (mMainActivity != null)
                didSelectTimeZone();
        }
        else if (view == mBt_device_health){
            if (OnClickUtils.isFastClick()) return;
            didClickDeviceHealthCheck();
        }
        else if (view == mBt_uvc_reset){
            if (OnClickUtils.isFastClick()) return;
            openUVCRestDialog();
        }
        else if (view == mSwitch_uvc_auto_off){
            if (OnClickUtils.isFastClick()) return;
            // When auto-off is off, the tap opens the time picker. When it is on, the tap turns it
            // off at once with no dialog.
            if (!mUvcAutoOffEnabled) {
                openAutoOffDialog();
            } else {
                closeAutoOff();
            }
        }
    }

    private void didSelectTimeZone() {
        showTimezoneWindow();
    }

    /**
     * The popup and its adapter are created once; later calls only position and show it again.
     */
    private void showTimezoneWindow() {
        if (mTimezonePopupWindow == null) {
            RecyclerView timezoneRecyclerView = (RecyclerView) LayoutInflater.from(requireContext()).inflate(R.layout.layout_pop_timezone, null);
            mTimezonePopupWindow = new PopupWindow(requireContext());
            mTimezonePopupWindow.setFocusable(true);
            mTimezonePopupWindow.setContentView(timezoneRecyclerView);
            mTimezonePopupWindow.setWidth(getResources().getDimensionPixelSize(R.dimen.x550));
            mTimezonePopupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

            // The list is filled here for the first open, and onResume refills it in place
            // afterwards.
            mTimezoneList.clear();
            List<TimezoneBean> timezoneList = MyTimeUtils.getTimezoneList();
            mTimezoneList.addAll(timezoneList);
            mTimeZoneAdapter = new TimeZoneAdapter(R.layout.adapter_timezone_name_item, mTimezoneList);
            timezoneRecyclerView.setAdapter(mTimeZoneAdapter);
            timezoneRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
            timezoneRecyclerView.addItemDecoration(new LinearItemDivider(Color.WHITE));
            mTimeZoneAdapter.setOnItemClickListener(new CustomBaseAdapter.OnItemClickListener<TimezoneBean>() {
                @Override
                public void onItemClick(View view, TimezoneBean timezoneBean, int position) {
                    String timeZone = timezoneBean.getTimezone();
                    // Items whose name contains "Automatic" are saved and shown as "Auto(zone)".
                    // That marker is what autoSendTimezone looks for to keep following the phone's
                    // zone, while the device is always sent the bare zone.
                    if (timezoneBean.getItemName().contains("Automatic")) {
                        timeZone = String.format("Auto(%s)" ,timeZone);
                    }

                    // The saved choice is keyed per user email, in the form
                    // KEY_<email>_TIMEZONE_FORMAT, which autoSendTimezone reads back.
                    PrefUtils.writeString(String.format("KEY_%s_TIMEZONE_FORMAT", WacUserManager.getInstance().getEmail()), timeZone);
                    mTv_time_zone_value.setText(timeZone);

                    sendTimezoneToDevice(timezoneBean.getTimezone(),true);
                    LogUtil.d(" timeZoneAdapter current timeZone=" + timezoneBean.getTimezone());
                    if (mTimezonePopupWindow.isShowing()){
                        mTimezonePopupWindow.dismiss();
                    }
                }
            });
        }

        // set location
        if (getActivity() != null) {
            // offsetX/2 is half the spare screen width. On a 1080 px screen with a 600 px popup it
            // is 240 px, which centres the popup when the anchor starts at the screen's left edge.
            Point size = new Point();
            getActivity().getWindowManager().getDefaultDisplay().getSize(size);
            int screenWidth = size.x;
            int popupWidth = mTimezonePopupWindow.getWidth();
            int offsetX = screenWidth - popupWidth;
            mTimezonePopupWindow.showAsDropDown(mSelect_time_zone, offsetX/2, 0);
        }
    }

    /**
     * Posts {"timezone": value} to the device IP that ShadowUtils.getDeviceIp gives for mClientId.
     * Toasts appear only when isShowTip is true, which lets the automatic send on resume run
     * quietly.
     */
    private void sendTimezoneToDevice(String timezone,boolean isShowTip) {
        JSONObject requestDataBody = new JSONObject();
        try {
            // The put is the only step in the try, so on a JSONException the body goes out empty.
            requestDataBody.put("timezone", timezone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NetworkManager.getInstance().updateShadowLocal(requestDataBody, ShadowUtils.getDeviceIp(mClientId),
                (response) -> {
                    if (mMainActivity != null && isShowTip)
                        mMainActivity.toastMsg("Sent timezone " + timezone + " to device " + theObject.getDeviceName() + ".");
                },
                (error) -> {
                    if (mMainActivity != null && isShowTip)
                        mMainActivity.toastMsg("Got error when sending timezone  " + timezone + " to device " + theObject.getDeviceName() + ".");
                });
    }

    /**
     * Posts {"SddpNotifyID": 1} to the device's local address and shows a toast for success or
     * failure while the activity is still attached.
     */
    private void sendSSIDNotifyToDevice() {
        JSONObject requestDataBody = new JSONObject();
        try {
            requestDataBody.put("SddpNotifyID", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NetworkManager.getInstance().updateShadowLocal(requestDataBody, ShadowUtils.getDeviceIp(mClientId),
                (response) -> {
                    if (mMainActivity != null)
                        mMainActivity.toastMsg("Send SSID Notify ID to device successfully");
                },
                (error) -> {
                    if (mMainActivity != null)
                        mMainActivity.toastMsg("Got error when sending SSID Notify ID to device " + theObject.getDeviceName() + ".");
                });
    }


    /**
     * Falls back to a generic message when no DeviceObject or device name is loaded.
     */
    private String getDeviceNotLocalTip() {
        String tip = "Device is not found locally.";
        if (theObject != null && !TextUtils.isEmpty(theObject.realmGet$deviceName())) {
            tip = String.format("Device \"%s\" is not found locally.", theObject.realmGet$deviceName());
        }
        return tip;
    }

    /**
     * This is reached only while auto-off is enabled, so the flip sets it to false. The disable
     * command goes through the activity with 0 minutes, and the switch and label are then redrawn.
     */
    private void closeAutoOff() {
        // current state ,close auto off
        mUvcAutoOffEnabled = !mUvcAutoOffEnabled;
        // send to device.
        if (mMainActivity != null && !mMainActivity.isFinishing())
            mMainActivity.didClickSetUVCAutoOffTime(false, 0);

        updateAutoOffUI();
    }
    /**
     * The dialog opens at the current minutes. OK turns auto-off on with the chosen value; cancel
     * turns it off and sends the disable command, so cancelling also switches auto-off off.
     */
    private void openAutoOffDialog() {
        showUVCAutoOffDialog(mUvcAutoOffTimeInMins, (timeValue, dialog) -> {
            dialog.dismiss();
            mUvcAutoOffEnabled = true;
            Log.d(TAG, "autoOffOk: timeValue="+timeValue);
            mUvcAutoOffTimeInMins = timeValue;

            if (mMainActivity != null && !mMainActivity.isFinishing())
                mMainActivity.didClickSetUVCAutoOffTime(true,timeValue);
            updateAutoOffUI();
        },  (dialog,which) ->{
            dialog.dismiss();
            mUvcAutoOffEnabled = false;

            if (mMainActivity != null && !mMainActivity.isFinishing())
                mMainActivity.didClickSetUVCAutoOffTime(false,0);

            updateAutoOffUI();
        });
    }

    /**
     * Any earlier auto-off dialog is dismissed first. The new one goes on the child fragment
     * manager, which ties it to this fragment's lifecycle.
     */
    public void showUVCAutoOffDialog(int timeValue, UVCAutoOffDialog.AutoOffOkListener okListener, DialogInterface.OnClickListener cancelListener) {
        dismissUVCAutoOffDialog();

        mUvcAutoOffDialog = UVCAutoOffDialog.getInstance(timeValue);
        mUvcAutoOffDialog.setOkClickListener(okListener);
        mUvcAutoOffDialog.setCancelClickListener(cancelListener);
        mUvcAutoOffDialog.show(getChildFragmentManager(), TAG_UVC_AUTO_OFF_DIALOG);
    }

    /**
     * The reference is cleared even when the dialog was never added, so a stale instance is not
     * reused.
     */
    private void dismissUVCAutoOffDialog() {
        if (mUvcAutoOffDialog != null && mUvcAutoOffDialog.isAdded()) {
            mUvcAutoOffDialog.dismissAllowingStateLoss();
        }

        mUvcAutoOffDialog = null;
    }

    /**
     * Asks the activity for its confirm dialog; only OK sends the UVC usage reset, and only while
     * the activity is not finishing.
     */
    private void openUVCRestDialog(){
        DialogInterface.OnClickListener okOnclickLister = (DialogInterface dialog, int which)
                ->{
            dialog.dismiss();
            if (mMainActivity != null && !mMainActivity.isFinishing())
                mMainActivity.didClickResetUVCTime();
        };
        DialogInterface.OnClickListener cancelOnclickLister = (DialogInterface dialog, int which)
                -> dialog.dismiss();

        // mMainActivity is declared as MainActivity, so this instanceof test only fails when the
        // field is null.
        if (mMainActivity instanceof MainActivity) {
            mMainActivity.showUVCResetDialog(okOnclickLister,
                    cancelOnclickLister);
        }
    }
    private void openResetpage (){

        if (mMainActivity instanceof MainActivity) {
            mMainActivity.openFactoryResetPage(
                    theObject.realmGet$clientId(),getlocalIpString());
        }
    }

    /**
     * Needs network access, the local-control flag, a loaded shadow and a local IP. It then sends
     * a config read to the device and shows the returned certificate status in a tip dialog.
     */
    private void didClickDeviceHealthCheck() {
        if (!NetUtils.isNetworkAvailable()) {
            Toast.makeText(mMainActivity, "Please check whether the network is connected or not.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (ShadowManager.getInstance().getLocalControl() && theShadow != null && !TextUtils.isEmpty(getlocalIpString())) {
            NetworkCenter.getInstance().sendConfigReadToDevice(getlocalIpString(), new NetworkCenter.SendConfigReadCompletion() {
                @Override
                public void onCompletion(String certId) {
                    String msg = getMessageForConfigRead(certId);
                    if (!TextUtils.isEmpty(msg)) {
                        if (getContext() != null) {
                            tipDialog(getContext().getResources().getString(R.string.alter_dialog_title), msg);
                        }
                    }
                }
            });
        } else {
            if (mMainActivity != null && !mMainActivity.isFinishing())
                mMainActivity.toastMsg(String.format("Device is not found locally.", mClientId));
        }
    }


    /**
     * Turns the config-read reply into a message. "error" and "cert is null" are matched ignoring
     * case; any other reply shorter than 10 characters is reported as invalid, so "abc123" (6
     * characters) is invalid, and longer replies are shown as the certificate ID.
     */
    private String getMessageForConfigRead(String certId) {
        String msg;
        if ("error".equalsIgnoreCase(certId)) {
            msg = String.format("Error when checking device %s. You may need to try again.", mClientId);
        } else if ("cert is null".equalsIgnoreCase(certId)) {
            msg = String.format("Device %s does not have cloud certificate.", mClientId);
        } else if (certId.length() < 10) {
            msg = String.format("Device %s has INVALID cloud certificate ID: %s", mClientId, certId);
        } else {
            msg = String.format("Device %s has cloud certificate ID: %s", mClientId, certId);
        }
        return msg;
    }

    // CODE FOR TAKING PHOTOS
    private void didClickTakePhoto()
    {
        // Created lazily and kept for the permission and activity results that follow.
        if (mImagePro == null) {
            mImagePro = new ImagePro(mMainActivity);
        }
        mImagePro.openImagePickOption(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == REQUESTIMAGE) {
            // The picker is retried only when the first two results are both granted; anything
            // else shows the permission toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                mImagePro.openImagePickOption(this);
            }else{
                Toast.makeText(mMainActivity, "Please enable the  permissions and try again.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker can be gone after the fragment was recreated, so results that arrive without
        // it are dropped.
        if ( requestCode == ImagePro.CAMERA_CODE && resultCode == Activity.RESULT_OK){
            if (mImagePro == null) return;
            sendUpdateBitmap(mImagePro.getImagePath(ImagePro.CAMERA_CODE, Activity.RESULT_OK, data).getBitmap());
        } else if ( requestCode == ImagePro.GALLERY_CODE && resultCode == Activity.RESULT_OK){
            if (mImagePro == null) return;
            sendUpdateBitmap(mImagePro.getImagePath(ImagePro.GALLERY_CODE, Activity.RESULT_OK, data).getBitmap());
        }
    }

    /**
     * Returns true when this call comes less than 30 s after the previous one, and records the
     * time on every call. Calls at 0 s and 20 s give true on the second; calls at 0 s and 40 s
     * give false. The first call compares against 0 and returns false.
     */
    public boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        lastClickTime = time;
        return timeD < 30 * 1000;
    }

    private void didClickRemoteControl() {
        // The request is {"remoteTable": 1}; only requestDataBody2 is passed to the device.
        JSONObject requestDataBody = new JSONObject();
        JSONObject requestDataBody2 = new JSONObject();
        try {
            requestDataBody.put("remoteTable", 1);
            requestDataBody2.put("remoteTable", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The list is cleared before each request so an earlier result never mixes with this one.
        if (mRemoteCtrlBeanList != null)
            mRemoteCtrlBeanList.clear();
        else
            mRemoteCtrlBeanList = new ArrayList<>();

        String ip = getlocalIpString();

        // Without local control or an IP nothing is sent and no message is shown.
        if (ShadowManager.getInstance().getLocalControl() && !TextUtils.isEmpty(ip)) {
            Log.d(TAG, "didClickRemoteControl: ip ="+ip);
            NetworkManager.getInstance().setDataToDevice(requestDataBody2, ip, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {

                                Log.d(TAG, "remote onResponse: shadow=" + response);
                                try {
                                    // The response can arrive after the user has left, so the UI
                                    // is touched only while the activity is alive and this
                                    // fragment is added.
                                    if (mMainActivity != null
                                    && isAdded()
                                    && !mMainActivity.isFinishing()){

                                        // Builds numRemotes beans from the parallel "mac" and
                                        // "firmwareVersion" arrays, using the same index. For
                                        // example, numRemotes 2 with mac ["A","B"] gives two beans
                                        // with those MACs. If an array is shorter than numRemotes,
                                        // get(i) throws a JSONException; the catch below then
                                        // skips both navigation and the toast.
                                        if (response.has("numRemotes")) {
                                            int numRemotes = response.optInt("numRemotes");
                                            for (int i = 0; i < numRemotes; i++) {
                                                RemoteCtrlBean bean = new RemoteCtrlBean();
                                                if (response.has("mac")) {
                                                    JSONArray macArray = response.optJSONArray("mac");
                                                    if (macArray.length() > 0) {
                                                        String mac = (String) macArray.get(i);
                                                        Log.d("remote mac", "onCompletion: " + i + ".mac=" + mac);
                                                        bean.setMac(mac);
                                                    }
                                                }
                                                if (response.has("firmwareVersion")) {
                                                    JSONArray firmwareVersion = response.optJSONArray("firmwareVersion");
                                                    if (firmwareVersion.length() > 0) {
                                                        String version = (String) firmwareVersion.get(i);
                                                        bean.setFirmwareVersion(version);
                                                    }
                                                }
                                                mRemoteCtrlBeanList.add(bean);
                                            }

                                            // A count of 0 gives the same "no remote" toast as a
                                            // response without numRemotes.
                                            if (mRemoteCtrlBeanList.size() > 0 ){
                                                mMainActivity.gotoRemoteListPage(mRemoteCtrlBeanList);
                                            } else{
                                                Toast.makeText(mMainActivity, "Did not have added any remote control.", Toast.LENGTH_SHORT).show();
                                            }

                                        } else{
                                            Toast.makeText(mMainActivity, "Did not have added any remote control.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    , null
            );
        }

    }

    /**
     * With no shadow, an empty version, fewer than three dot-separated parts, or a version that
     * OTACheckManager does not need updated, the dialog says the latest firmware is installed.
     * Otherwise a local OTA is offered when local control, a file-based firmware type, the
     * local-OTA check and a local IP all hold; in every other case the cloud is checked.
     */
    public void didClickFWChecking() {
        if (theShadow == null || TextUtils.isEmpty(theShadow.getClientId())) {
            showOTADialog(getString(R.string.firmware_update),
                    getString(R.string.msg_latest_fw_installed),
                    (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                    }, null, true);
            return;
        }

        String currentVersion = theShadow.getFirmwareVersion();
        String fwType = FwUtils.getFwType(currentVersion);
        // Saved so mUploadTaskCompletion can retry through the cloud with this same type.
        mCurrentFwType = fwType;

        if (TextUtils.isEmpty(currentVersion)
                || currentVersion.split("\\.").length < 3
                || !OTACheckManager.getInstance().isNeedOTAByVer(currentVersion)) {
            showOTADialog(getString(R.string.firmware_update),
                    getString(R.string.msg_latest_fw_installed),
                    (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                    }, null, true);
            return;
        }

        boolean isFbTypeFile = FwUtils.isFileByFwType(fwType);

        if (ShadowManager.getInstance().getLocalControl()
                && isFbTypeFile
                && OTACheckManager.getInstance().isNeedLocalOTA(currentVersion)
                && !TextUtils.isEmpty(theShadow.getLocalIP())) {
            // The OK button shows a blocking loading view and starts the local upload; the loading
            // view is dismissed in mUploadTaskCompletion.
            if (isFragmentActive && getActivity() != null && getActivity() instanceof MainActivity) {
                showOTADialog(getString(R.string.firmware_update),
                        getString(R.string.dialog_msg_fw_update),
                        (dialog, which1) -> {
                            ((MainActivity)getActivity())
                                    .showLoading(getString(R.string.msg_updating_fw), null, false);

                            OTACheckManager.getInstance().processLocalOTA(mUploadTaskCompletion,
                                    null,
                                    theShadow.getLocalIP(),
                                    fwType);
                            dialog.dismiss();
                        },
                        (dialog, which1) -> {
                            dialog.dismiss();
                        }, false);
            }
        } else {
            // check version from cloud
            performCloudOTA(fwType);
        }
    }

    /**
     * Asks the cloud for the available version of this firmware type. A non-empty version offers a
     * cloud update, and an empty one reports the latest as installed. A null response or an error
     * shows nothing.
     */
    private void performCloudOTA(String fwType) {
        String clientId = theShadow.getClientId();
        NetworkManager.getInstance().getCurrentFwCloudVersion(clientId,
                (response) -> {
                    if (response != null) {
                        String ver = FwUtils.getCurrentCloudVer(fwType, response);

                        if (isFragmentActive && getActivity() != null
                                && getActivity() instanceof MainActivity) {
                            if (!TextUtils.isEmpty(ver)) {
                                showOTADialog(getString(R.string.firmware_update),
                                        getString(R.string.ota_over_cloud_tip),
                                        (dialog,which) -> {
                                            // The result of the cloud update request is only
                                            // logged; failures are ignored.
                                            NetworkManager.getInstance().updateFwInCloud(clientId,
                                                    (res)-> Log.d(TAG, "updateFwInCloud:success " + res),
                                                    (err)->{});
                                            dialog.dismiss();
                                        },
                                        (dialog, which) -> {
                                            dialog.dismiss();
                                        }, false);
                            } else {
                                showOTADialog(getString(R.string.firmware_update),
                                        getString(R.string.msg_latest_fw_installed),
                                        (dialog, which) -> {
                                            dialog.dismiss();
                                        }, null, true);
                            }
                        }
                    }
                }, (error) -> {

                });
    }

    /**
     * The old dialog is dismissed before the state check, so a call made while inactive still
     * removes any open OTA dialog without showing a new one. The dialog goes on the activity's
     * fragment manager, not the child one.
     */
    public void showOTADialog(String title, String msg, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener, boolean isInfoType){
        dismissOTADialog();
        if (!isFragmentActive || getActivity() == null || !(getActivity() instanceof MainActivity)) {
            return;
        }
        mOTADialog = MsgDialogFragment.newInstance(title, msg, false,isInfoType, "", "");
        mOTADialog.setOkClickListener(okListener);
        mOTADialog.setCancelClickListener(cancelListener);
        mOTADialog.show(getActivity().getSupportFragmentManager(), TAG_MSG_DIALOG);
    }

    /**
     * While inactive, nothing is dismissed and the reference is kept, so a later call can still
     * close it.
     */
    public void dismissOTADialog() {
        if (isFragmentActive && getActivity() != null && getActivity() instanceof MainActivity) {

            if (mOTADialog != null) {
                mOTADialog.dismissAllowingStateLoss();
                mOTADialog = null;
            }
        }
    }

    /**
     * Needs getCanControl and a loaded shadow. The flag is flipped and its image updated right
     * away, the change is saved to Realm, and then it is sent to the device over LAN or to the
     * cloud. The UI is not rolled back if that send later fails.
     */
    public void didClickAdaptiveLearning(){
        JSONObject requestDataBody = new JSONObject();

        if (ShadowManager.getInstance().getCanControl() && theShadow != null) {
            try {
                if (theShadow.getAdaptiveLearning() == true) {
                    theShadow.setAdaptiveLearning(false);
                    requestDataBody.put("adaptiveLearning", false);
                    adaptiveLearning.setImageDrawable(mMainActivity.getDrawable(R.drawable.switch_grey));
                } else {
                    theShadow.setAdaptiveLearning(true);
                    requestDataBody.put("adaptiveLearning", true);
                    adaptiveLearning.setImageDrawable(mMainActivity.getDrawable(R.drawable.warm_switch));
                }

                // A separate default Realm instance is used here. A transaction is begun only when
                // none is open, so the commit below closes either the new one or the one already
                // running.
                Realm realm = Realm.getDefaultInstance();
                if (!realm.isInTransaction()) {
                    realm.beginTransaction();
                }
                realm.copyToRealmOrUpdate(theShadow);
                realm.commitTransaction();
            } catch (JSONException e) {
                e.printStackTrace();
                // Returning here skips the send, but the flag and image were already changed
                // above.
                return;
            }

            String ip = getlocalIpString();

            if (ShadowManager.getInstance().getLocalControl() && !TextUtils.isEmpty(ip)) {
                // Null listeners make this fire-and-forget; the LAN path gives no success or error
                // feedback.
                NetworkManager.getInstance().setDataToDevice(requestDataBody, ip, null, null);
            } else {
                if (theObject != null) {
                    // The cloud path needs theObject for the client id and name; without it the
                    // change stays only local.
                    ShadowManager.getInstance().sendUpdatesToCloud(theObject.realmGet$clientId(), theObject.getDeviceName(), requestDataBody);
                }
            }
        }
        else{
            if (getContext() != null) {
                tipDialog(getContext().getResources().getString(R.string.alter_dialog_title), "A connection to the current device was not made. Switching to Adaptive learning failed.\nPlease try again later.");
            }
        }
    }

    /**
     * Shows a one-button alert only while attached, active and added, and replaces any plain
     * dialog that is already open.
     */
    private void tipDialog(String title, String msg){
        if (mMainActivity  != null && isFragmentActive && isAdded()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
            builder.setTitle(title);
            builder.setMessage(msg);
            // Add the buttons
            builder.setPositiveButton("OK", null);

            dismissNorDialog();
            mDialog = builder.show();
        }
    }
    public void didClickRebootDevice()
    {
        // Reboot is allowed only over the local network. Missing object, shadow or IP then return
        // without any message.
        if (ShadowManager.getInstance().getLocalControl() == false)
        {
            if (getContext() != null) {
                tipDialog(getContext().getResources().getString(R.string.alter_dialog_title), "You must be on the same network as the device you are trying to reboot.\nPlease try again later");
            }
            return;
        }
        if (theObject == null || theShadow == null || TextUtils.isEmpty(getlocalIpString())) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);

        builder.setTitle("Reboot Device?");
        builder.setMessage("Would you like to Reboot " + theObject.getDeviceName() + "?");

        // Add the buttons
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                JSONObject requestDataBody = new JSONObject();
                try
                {
                    // The put is the only step in the try, so on a JSONException an empty body
                    // would be sent.
                    requestDataBody.put("reboot", true);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                String ip = getlocalIpString();

                // Sent with no listeners, so the toast below appears right away whether or not the
                // device got the command.
                NetworkManager.getInstance().setDataToDevice(requestDataBody, ip, null, null);
                dialog.dismiss();
                if (mMainActivity != null && isAdded()) {
                    Toast.makeText(mMainActivity, "The device is rebooting.", Toast.LENGTH_LONG).show();
                    // Going back happens only while the fragment is active, which avoids popping
                    // the back stack after its state was saved.
                    if (isFragmentActive){
                    mMainActivity.onBackPressed();
                }
                }
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });

        dismissNorDialog();
        mDialog = builder.show();
    }

    /**
     * Returns the shadow's local IP, or the controller object's when the shadow has none, or null
     * when neither is set.
     */
    private String getlocalIpString(){
        String ip = null ;
        if(theShadow != null && ! TextUtils.isEmpty(theShadow.getLocalIP())){
            ip = theShadow.getLocalIP();
        } else if (theControllerObject != null  &&  !TextUtils.isEmpty(theControllerObject.getLocalIP())) {
            ip = theControllerObject.getLocalIP();
        }
        return ip ;
    }

    /**
     * The reference is cleared only when the dialog is showing; a dialog that was already
     * dismissed keeps its reference until it is replaced.
     */
    private void dismissNorDialog(){
        if (mDialog != null && mDialog.isShowing()){
            mDialog.dismiss();
            mDialog = null ;
        }
    }

    /**
     * The dialog goes on the child fragment manager and is tracked in mEditNameDialogFragment so
     * onDestroyView can close it.
     */
    private void showEditNameDialog(String title, String hint, String oldName, EditNameDialogFragment.MyOkClickListener okClickListener, DialogInterface.OnClickListener cancelClickListener){
        dismissEditNameDialog();
        EditNameDialogFragment dialog = EditNameDialogFragment.newInstance(title, hint, oldName);
        dialog.setOkClickListener(okClickListener);
        dialog.setCancelClickListener(cancelClickListener);
        dialog.show(getChildFragmentManager(), TAG_EDITNAME_DIALOG);
        mEditNameDialogFragment = dialog;
    }
    private void dismissEditNameDialog(){
        if (mEditNameDialogFragment != null && mEditNameDialogFragment.isAdded()) {
            mEditNameDialogFragment.dismissAllowingStateLoss();
        }

        mEditNameDialogFragment = null;
    }

    // Our handler for received Intents. This will be called whenever an Intent
    // with the action "TheShadowHasBeenUpdated" is broadcast.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d("DeviceInfo:", "Got a Notification that a Shadow has been updated!!!");
            // An exception from initData is printed here and does not leave onReceive.
            try {
                initData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Runs when a local OTA upload ends. It always dismisses the loading view; success shows a
     * toast and goes back, failure shows a toast and retries through the cloud with
     * mCurrentFwType.
     */
    public UploadTask.UploadTaskCompletion mUploadTaskCompletion = (success, msg) -> {
        Log.d(TAG, "onCompletion: local ota finish = " + success);
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            MainActivity mainActivity =  (MainActivity)getActivity();
            mainActivity.dismissLoading();
            if (success) {
                Toast.makeText(getActivity(), "Firmware local Update Successfully.", Toast.LENGTH_SHORT).show();
                mainActivity.onBackPressed();
            } else {
                Toast.makeText(getActivity(), "Firmware Local Update Fail.", Toast.LENGTH_SHORT).show();
                performCloudOTA(mCurrentFwType);
            }

        }
    };
    public void didClickEditName()
    {
        // An empty name shows a toast and returns before dismiss, so the dialog stays open for
        // another try.
        EditNameDialogFragment.MyOkClickListener okClickListener = (dialog, newName) -> {
            if (mMainActivity  != null) {
                if (TextUtils.isEmpty(newName)) {
                    Toast.makeText(mMainActivity, "The device name could not be empty.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (newName.length() > 0)
                {
                    Log.d("DeviceInfo:", "A New name has been entered, attempting to send update");
                    dialog.dismiss();
                    sendUpdateName(newName);
                }
            }
        };
        DialogInterface.OnClickListener cancelClickListener  = (dialog, which) -> {
            // User cancelled the dialog
            dialog.dismiss();
        };
        // The dialog is pre-filled with the name currently shown, trimmed.
        showEditNameDialog("Device Name", "Enter the new device name", deviceName.getText().toString().trim(), okClickListener, cancelClickListener);

    }

    /**
     * Sends only the new name to the server. On a non-null response the name is written in one
     * transaction to the object, the controller's device link and the shadow; the label is updated
     * and DeviceHasBeenUpdated is broadcast. A null response shows an error dialog.
     */
    public void sendUpdateName(String newName)
    {
        if (theObject != null)
        {
            NetworkCenter.requestToChangeDevice(theObject.realmGet$clientId(), newName, null, null, null, new NetworkCenter.UpdateDeviceCompletionHandler()
            {
                @Override
                public void onCompletion(UpdateDeviceResponse response)
                {
                    if (mMainActivity != null && isAdded()) {
                        if (response != null && theObject != null) {
                            // When mRealm is null the database write is skipped, but the label and
                            // broadcast below still happen.
                            if (mRealm != null) {
                                if (!mRealm.isInTransaction()) {
                                    mRealm.beginTransaction();
                                }
                                if (theObject != null) {
                                    theObject.setDeviceName(newName);
                                    mRealm.copyToRealmOrUpdate(theObject);
                                }
                                if (theControllerObject != null) {
                                    theControllerObject.setDevice(theObject);
                                    mRealm.copyToRealmOrUpdate(theControllerObject);
                                }
                                if (theShadow != null) {
                                    theShadow.setDeviceName(newName);
                                    mRealm.copyToRealmOrUpdate(theShadow);
                                }
                                mRealm.commitTransaction();
                            }
                            deviceName.setText(newName);
                            Intent intent = new Intent("com.LANROBEX.PlayStore.ModernForms.DeviceHasBeenUpdated");

                            // Broadcast the Intent.
                            LocalBroadcastManager.getInstance(MyApplication.getContext()).sendBroadcast(intent);
                        } else {
                            if (getContext() != null) {
                                tipDialog(getContext().getResources().getString(R.string.alter_dialog_title), "There was an issue updating your devices name.\nPlease try again later");
                            }
                        }
                    }
                }
            });
        }
    }
    /**
     * Scales the picked image to 75 x 75 px without filtering and uploads it. The original bitmap
     * is recycled right after scaling, unless scaling returned it as is, so the caller must not
     * use it afterwards.
     */
    public void sendUpdateBitmap(Bitmap newBitmap)
    {
        if (newBitmap == null) {
            return;
        }

        if (theObject != null)
        {
            Bitmap smallerBitmap = Bitmap.createScaledBitmap( newBitmap, 75, 75, false);
            if (smallerBitmap != newBitmap) {
                newBitmap.recycle();
            }

            // The upload carries the "png" type, the scaled bitmap and the current objectKey, with
            // no name change.
            NetworkCenter.requestToChangeDevice(theObject.realmGet$clientId(), null, "png", smallerBitmap, theObject.realmGet$objectKey(), new NetworkCenter.UpdateDeviceCompletionHandler()
            {
                @Override
                public void onCompletion(UpdateDeviceResponse response)
                {
                    if (mMainActivity != null && isAdded()) {
                        if (response != null) {
                            if (theObject != null) {
                                if (!mRealm.isInTransaction()) {
                                    mRealm.beginTransaction();
                                }
                                // The server returns new storage keys, which are saved so that
                                // initData and downloadImageForDevice can find this photo later.
                                theObject.realmSet$bucketKey(response.getBucketKey());
                                theObject.realmSet$objectKey( response.getObjectKey());
                                mRealm.copyToRealmOrUpdate(theObject);
                                mRealm.commitTransaction();

                                Intent intent = new Intent("com.LANROBEX.PlayStore.ModernForms.DeviceHasBeenUpdated");
                                LocalBroadcastManager.getInstance(MyApplication.getContext()).sendBroadcast(intent);

                                if (getContext() != null) {
                                    // The new photo is shown from the scaled bitmap directly, as a
                                    // circular drawable, with no reload from disk.
                                    RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getContext().getResources(), smallerBitmap);
                                    drawable.setCircular(true);
                                    deviceImage.setImageDrawable(drawable);
                                }
                            }
                        } else {
                            if (getContext() != null) {
                                tipDialog(getContext().getResources().getString(R.string.alter_dialog_title), "There was an issue updating your devices name.\nPlease try again later");
                            }
                        }
                    }
                }
            });
        }
    }
    /**
     * Downloads only when both the object key and the bucket key are set; on success it shows the
     * saved file as a rounded image, and a failure leaves the image unchanged.
     */
    public void downloadImageForDevice()
    {
        if (theObject == null || theObject.getObjectKey() == null || theObject.getBucketKey() == null) return;

        NetworkCenter.downloadImageFromS3ForObject(theObject, new NetworkCenter.DownloadImageCompletionHandler() {
            @Override
            public void onCompletion(boolean success, String imagePath)
            {
                if (mMainActivity != null && isAdded()) {
                    if (theObject != null) {
                        if (success) {
                            deviceImage.setImageDrawable(BitmapUtils.getRoundedBitmap(imagePath));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        isFragmentActive = true;

        // initData runs before the poll, because the poll needs the IP from the copies that
        // initData loads.
        initData();

        getResetReasonCode();

        // The list is refilled in place so an existing adapter only needs a notify.
        mTimezoneList.clear();
        List<TimezoneBean> timezoneList = MyTimeUtils.getTimezoneList();
        mTimezoneList.addAll(timezoneList);
        if (mTimeZoneAdapter != null)
            mTimeZoneAdapter.notifyDataSetChanged();

        // The timezone is pushed quietly on every resume so the device keeps following the phone's
        // zone.
        autoSendTimezone();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The poll stops while the fragment is paused and restarts in onResume.
        stopResetReasonPoll();
    }

    /**
     * Chooses the zone to send and the text to show. If nothing is saved, or the saved value
     * contains "Auto(", the phone's current zone is sent and "Auto(zone)" is saved and shown, so
     * an automatic choice tracks phone changes. A manually picked zone, saved without "Auto(", is
     * sent and shown as it is.
     */
    private void autoSendTimezone() {
        String systemTimeZone = MyTimeUtils.getPhoneSystemTimeZone();
        String savedTimeZoneV2 = PrefUtils.readString(String.format("KEY_%s_TIMEZONE_FORMAT", WacUserManager.getInstance().getEmail()), "");

        String currentTimeZone = savedTimeZoneV2;
        if(!TextUtils.isEmpty(savedTimeZoneV2) && !savedTimeZoneV2.contains("Auto(")){
            // a manually picked timezone is sent as it is
            systemTimeZone = savedTimeZoneV2;
        } else {
            // otherwise follow the phone's timezone
            currentTimeZone =String.format("Auto(%s)" ,systemTimeZone) ;
            PrefUtils.writeString(String.format("KEY_%s_TIMEZONE_FORMAT", WacUserManager.getInstance().getEmail()), currentTimeZone);
        }

        sendTimezoneToDevice(systemTimeZone,false);
         mTv_time_zone_value.setText(currentTimeZone);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // After the state is saved, fragment transactions are not allowed, so dialogs stay hidden
        // until onViewStateRestored or onResume sets the flag again.
        isFragmentActive = false;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        isFragmentActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isFragmentActive = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared first, so callbacks that arrive during teardown skip their dialogs and
        // navigation.
        isFragmentActive = false;

        // dismiss dialogs
        dismissNorDialog();
        dismissOTADialog();
        dismissEditNameDialog();

        // The poll also stops here, so no queued runnable touches views that are being destroyed.
        stopResetReasonPoll();
    }

    /**
     * Both steps are needed: removing the runnable cancels a queued poll, and disposing stops an
     * in-flight request whose callback would otherwise post a new one.
     */
    private void stopResetReasonPoll() {
        handler.removeCallbacks(checkResetReasonRunnable);
        if (resetReasonDisposable != null) {
            resetReasonDisposable.dispose();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host is not MainActivity, since the fragment
        // depends on that activity's methods.
        mMainActivity = (MainActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the callbacks that check it leave the detached activity alone.
        mMainActivity = null;
    }
}
