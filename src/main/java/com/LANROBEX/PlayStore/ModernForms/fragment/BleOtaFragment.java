/*
 * Drives a screen that finds one nearby Bluetooth LE remote, connects to it, shows its name,
 * battery level and firmware version, and can push a firmware file to it. Tapping scan runs the
 * Bluetooth, location and scan-permission checks, then startBleScan and scanToggle run an LE scan
 * for SCAN_PERIOD. During the scan, scanCallback filters devices by name, parses version and
 * battery from the advertising record, and appends them to mDeviceList on the UI thread. When the
 * period ends, scanTask stops the scan and wraps the first listed device in a Device, and
 * connectToggle connects it, waiting for onResume if the fragment has saved its state.
 * deviceCallback then tracks mConnectState, fills the text views from list entry 0, and routes
 * update results through mInfoHandler to a dialog. An update starts from checkBleOta, which
 * compares the shown version with a stored one and sends the bytes of mBinFile.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;
import com.LANROBEX.PlayStore.ModernForms.ble.bean.AdvDevice;
import com.LANROBEX.PlayStore.ModernForms.ble.bean.Device;
import com.LANROBEX.PlayStore.ModernForms.ble.util.Arrays;
import com.LANROBEX.PlayStore.ModernForms.manager.DLoadReFwManager;
import com.LANROBEX.PlayStore.ModernForms.manager.NetworkManager;
import com.LANROBEX.PlayStore.ModernForms.utils.AppUtils;
import com.LANROBEX.PlayStore.ModernForms.utils.GPSPermissionUtils;
import com.LANROBEX.PlayStore.ModernForms.utils.PrefUtils;
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.zentetec.light.common.BaseFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleOtaFragment extends BaseFragment implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = BleOtaFragment.class.getSimpleName();
    /**
     * The location and Bluetooth request codes go to ActivityCompat.requestPermissions with
     * mMainActivity, so their results arrive at the activity, not here.
     * REQUEST_CODE_LOCATE_SERVICE tags the location-settings screen started with
     * startActivityForResult.
     */
    public static final int REQUEST_LOCATION_CODE = 0x11;
    public static final int REQUEST_CODE_LOCATE_SERVICE = 0x12;
    public static final int REQUEST_CODE_BLUETOOTH = 0x13;
    /**
     * Shared by the scan, connect and update phases. startBleScan and the update YES button each
     * replace it with a new HUD, and connectToggle only relabels the current one.
     */
    KProgressHUD hud;
    /**
     * Set from the stored remote path in initFile. scanCallback replaces it when the first device
     * of a scan is added, so an update sends the file picked for that device.
     */
    private File mBinFile;
    private MainActivity mMainActivity;
    private Button mBt_scan;
    private TextView mTv_name, mTv_battery, mTv_firmwareVersion, mTv_title;
    private TextView mFirmwareUpdate, mDevicefw_check_button;
    private ImageView mIv_logo;
    /**
     * Cleared at the start of each scan and appended to only from posts on the UI thread. Index 0
     * is the device scanTask connects and the one onConnected reads the name, battery and version
     * from.
     */
    private List<AdvDevice> mDeviceList = new ArrayList<>();
    /**
     * Runs both the delayed scan start and scanTask. scanToggle removes a pending scanTask before
     * posting, so a new scan cancels the stop scheduled by an earlier one.
     */
    private final Handler mScanHandler = new Handler();
    /**
     * Passed to postDelayed, so it is in milliseconds: the scan runs for 10 seconds before
     * scanTask stops it.
     */
    private static final long SCAN_PERIOD = 10000;
    /**
     * True from scanToggle until scanTask stops the scan. onDestroy uses it to decide whether
     * stopLeScan is still needed.
     */
    private boolean mScanning = false;
    // 0 = disconnected, 1 = connecting, 2 = connected
    private int mConnectState = 0;
    private Device mDevice;
    private BluetoothAdapter mBluetoothAdapter;
    private AlertDialog mDialog;
    private AlertDialog mScanAgainDialog;
    private AlertDialog checkOTADialog;
    private String mName;
    private String mBattery;
    private String mVersion;
    /**
     * Delay in milliseconds before startLeScan. It stays 0 here, so the start runs on the next
     * pass of the handler's queue.
     */
    private int scanDelay = 0;
    private static final int MSG_INFO = 0x457;
    /**
     * Gates tipDialog and connectToggle: while false, a tip is dropped and a connect is postponed.
     */
    private boolean isFragmentActive;
    /**
     * Set when connectToggle is reached while the fragment is inactive. onResume clears it and
     * retries the connect once.
     */
    private boolean mPendingConnect;

    public static BleOtaFragment newInstance() {
        return new BleOtaFragment();
    }

    @Override
    protected void initViews() {
        // Order matters: fixTablet and the later steps use the view fields that initView fills.
        // initBle runs getAdapter, which sets mBluetoothAdapter before checkBleState reads it.
        initView();
        fixTablet();
        initFile();
        initBle();
    }

    private boolean isTablet(Context context) {
        // The size constants rise from small to extra large, so both large and extra-large screens
        // count as tablets. For them, fixTablet enlarges the text and swaps the logo.
        int layoutSize = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return (layoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }
    private void fixTablet() {
        if (isTablet(mMainActivity)){
            mTv_title.setTextSize(27f);
            mTv_name.setTextSize(18f);
            mTv_firmwareVersion.setTextSize(18f);
            mTv_battery.setTextSize(18f);
            mFirmwareUpdate.setTextSize(18f);
            mDevicefw_check_button.setTextSize(18f);
            AppUtils.setIvLogoForTablet(mIv_logo);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_remote_control;
    }

    private void initFile() {
        // If no file exists at the stored path, the latest cloud firmware info is fetched and
        // handed to DLoadReFwManager to download. The download is skipped if the fragment has
        // detached by the time the response arrives, and fetch errors are ignored.
        mBinFile = new File(PrefUtils.readString("key_g3_remote_file_path"));
        if (!mBinFile.exists()) {
            NetworkManager.getInstance().getLatestCloudFwVersion(response -> {
                if (mMainActivity != null) {
                    DLoadReFwManager.getInstance().downBleRemoteBin(response);
                }
            }, e -> {

            });
        }
    }

    private void initBle() {
        // getAdapter caches the adapter on first use. initCheckBleState runs whether or not the
        // phone has one; with no adapter, checkBleState reports Bluetooth as off.
        if (!isSupport(mMainActivity.getApplicationContext())) {
            if (hud != null) {
                hud.dismiss();
            }
            tipDialog("The phone did not support bluetooth");
        }
        initCheckBleState();
    }

    private void initCheckBleState() {
        if (!checkBleState()) {
            tipDialog("Please turn on the phone bluetooth");
        }
    }

    private void tipDialog(String msg) {
        // A message that arrives while the fragment is detached, the activity is finishing, or
        // state has been saved is dropped, not queued. mDialog keeps only the latest dialog, which
        // is the one onPause dismisses.
        if (mMainActivity == null || mMainActivity.isFinishing() || !isFragmentActive) {
            return;
        }
        mDialog = new AlertDialog.Builder(mMainActivity).create();
        mDialog.setTitle(R.string.alter_dialog_title);
        mDialog.setMessage(msg);
        mDialog.setCancelable(true);
        mDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                (dialog, which) -> {
                    dialog.dismiss();
                });
        mDialog.show();
    }

    // Section: check permission
    private boolean checkAllLocationPermission() {
        // First checks the system location service through GPSPermissionUtils, then the app's
        // runtime permission. A false result stops the scan click; the user acts in the dialog and
        // taps scan again.
        boolean b = checklocationPermission();
        if (!b) {
            showMsgDialog(getString(R.string.alter_dialog_title),
                    "Please turn on the phone location permission.",
                    (dialog, which) -> {
                        Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(i, REQUEST_CODE_LOCATE_SERVICE);
                    },
                    null);
            return false;
        } else {
            return checkAppLocation();
        }
    }

    private boolean checkAppLocation() {
        Context context = getContext();
        // With no context or host, this returns true so the caller carries on, rather than showing
        // a dialog that has nowhere to attach.
        if (context == null || !isAdded()) {
            return true;
        }
        if (mMainActivity == null || mMainActivity.isFinishing()) {
            return true;
        }

        // Below Android 9 no runtime check is made here and the result is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // on Android 9 and above, coarse and fine location must both be granted
            if (ContextCompat.checkSelfPermission(getContext(),
                    android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getContext(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            // The rationale flags are read, but both branches show the same dialog and request
            // both permissions. Either way the result is false, so scanning waits for the next
            // tap.
            boolean bShowCoarseRequest = ActivityCompat.shouldShowRequestPermissionRationale(mMainActivity, Manifest.permission.ACCESS_COARSE_LOCATION);
            boolean bShowFineRequest = ActivityCompat.shouldShowRequestPermissionRationale(mMainActivity, Manifest.permission.ACCESS_FINE_LOCATION);
            if (!bShowCoarseRequest && !bShowFineRequest) {
                showMsgDialog( getString(R.string.alter_dialog_title),
                        getString(R.string.declared_location_permission_msg),
                        (dialog, which) -> {
                            ActivityCompat.requestPermissions(mMainActivity,
                                    new String[]{
                                            Manifest.permission.ACCESS_COARSE_LOCATION,
                                            Manifest.permission.ACCESS_FINE_LOCATION}
                                    ,
                                    REQUEST_LOCATION_CODE);
                        }, null);
                return false;
            } else {
                showMsgDialog( getString(R.string.alter_dialog_title),
                        getString(R.string.declared_location_permission_msg),
                        (dialog, which) -> {
                            ActivityCompat.requestPermissions(mMainActivity,
                                    new String[]{
                                            Manifest.permission.ACCESS_COARSE_LOCATION,
                                            Manifest.permission.ACCESS_FINE_LOCATION}
                                    ,
                                    REQUEST_LOCATION_CODE);
                        }, null);
                return false;
            }
        }

        return true;
    }

    /**
     * False when there is no adapter, so a phone without Bluetooth is treated the same as
     * Bluetooth switched off.
     */
    private boolean checkBleState() {
        if (mBluetoothAdapter != null) {
            return mBluetoothAdapter.isEnabled();
        }
        return false;
    }

    private boolean isSupport(Context context) {
        return getAdapter(context) != null;
    }

    /**
     * Lazily fetches the adapter from BluetoothManager under the fragment's lock. Only the first
     * call's context is used, and later calls return the cached adapter.
     */
    public BluetoothAdapter getAdapter (Context context){
        synchronized (this) {
            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            }
        }

        return mBluetoothAdapter;
    }

    private void initView() {
        mTv_name = findView(R.id.tv_name);
        mTv_firmwareVersion = findView(R.id.tv_firmwareVersion);
        mTv_battery = findView(R.id.tv_battery);
        mTv_title = findView(R.id.tv_title);
        mFirmwareUpdate = findView(R.id.firmwareUpdate);
        mBt_scan = findView(R.id.bt_scan);
        mBt_scan.setOnClickListener(this);
        mDevicefw_check_button = findView(R.id.devicefw_check_button);
        mIv_logo = findView(R.id.iv_logo);
        mDevicefw_check_button.setOnClickListener(this);
    }

    /**
     * Like checkAppLocation, this passes when detached. On Android 12 and above, both scan and
     * connect permissions must be granted, or the request dialog is shown and the result is false.
     * Below that version it always returns true.
     */
    private boolean checkBlePermission() {

        if (getContext() == null || !isAdded()) {
            return true;
        }
        if (mMainActivity == null || mMainActivity.isFinishing()) {
            return true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // request BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions
            if ((ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
            || (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
                showMsgDialog(getString(R.string.alter_dialog_title)
                        , getString(R.string.declared_ble_permission_msg)
                        , (dialog, which) -> {
                    ActivityCompat.requestPermissions(mMainActivity,
                            new String[]{
                                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                            REQUEST_CODE_BLUETOOTH);
                }, null);


                return false;
            }
        }

        return true;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity; any other host makes this cast throw
        // ClassCastException.
        mMainActivity = (MainActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so late callbacks see null. dismissHud, tipDialog, connectToggle and the update
        // button check for that.
        mMainActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        isFragmentActive = true;
        // Finishes a connect that scanTask attempted while state was saved. The flag is cleared
        // first so the retry happens only once.
        if (mPendingConnect) {
            mPendingConnect = false;
            connectToggle();
        }
    }
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // From here until the next onViewStateRestored or onResume, tipDialog does nothing and
        // connectToggle waits for onResume.
        isFragmentActive = false;
    }
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        isFragmentActive = true;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_scan:
                // The checks run in order: Bluetooth on, then location, then scan permission. Each
                // failing step shows its own dialog and ends the click.
                if (!checkBleState()) {
                    tipDialog("Please turn on the phone bluetooth");
                    return;
                }
                if (!checkAllLocationPermission()) {
                    return;
                }
                if (!checkBlePermission()) {
                    return;
                }
                // With a connected remote (state 2), the user must confirm before rescanning.
                // Otherwise the callback is detached first, so cancelling a pending connect does
                // not trigger onDisconnected's dialog. A device in state 0 only loses its
                // callback.
                if (mDevice != null) {
                    if (mConnectState == 2) {
                        scanAgainDialog();
                        return;
                    }
                    mDevice.setDeviceStateCallback(null);
                    if (mConnectState == 1) {
                        mDevice.disconnect();
                    }
                }
                startBleScan();
                break;
            case R.id.devicefw_check_button:
                checkBleOta();
                break;
        }
    }

    private void checkBleOta(){
        if (mTv_name.getText().toString().contains("--:--")){
            tipDialog("No remote control is connected. Please use Scan to connect to a remote first.");
        }else{
            // For the text "Firmware Version: 01.02" this leaves "01.02", which splits into "01"
            // and "02".
            String firmwareVersion = mTv_firmwareVersion.getText().toString()
                    .replace("Firmware Version: ","");

            String strNewVesion = PrefUtils.readString("key_g3_remote_fw_ver");
            // An empty shown version or an empty stored version ends the check with no dialog. So
            // does a version with fewer than two dot-separated parts, such as the "." produced by
            // a record without the marker, which splits to an empty array.
            if (!TextUtils.isEmpty(firmwareVersion)){
                String[] versions = firmwareVersion.split("\\.");
                if (!TextUtils.isEmpty(strNewVesion)){
                    String[] newVersions = strNewVesion.split("\\.");
                    if (versions.length< 2 || newVersions.length<2){
                        return;
                    }

                    // A remote whose name equals the fixed default name, ignoring case, is always
                    // offered the update. scanCallback gives those remotes the fixed version
                    // "01.01".
                    boolean needOTA = mName.equalsIgnoreCase("telink");
                    needOTA = needOTA || isNeedBleOTAByVer(versions, newVersions);

                    if(needOTA){
                        checkOTADialog = new AlertDialog.Builder(mMainActivity).create();
                        checkOTADialog.setTitle(R.string.alter_dialog_title);
                        checkOTADialog.setMessage("A latest firmware is available, do you want to update it now?");
                        checkOTADialog.setCancelable(true);
                        checkOTADialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES",
                                new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (mMainActivity == null || mMainActivity.isFinishing()) return;
                                        hud = KProgressHUD.create(mMainActivity)
                                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                                .setLabel("Update...")
                                                .setCancellable(false)
                                                .setAnimationSpeed(1)
                                                .setDimAmount(0.5f);
                                        hud.show();
                                        // Uses the firmware file chosen in initFile, or for the
                                        // first remote the last scan added, which is the one
                                        // connected.
                                        String path = mBinFile.getAbsolutePath();
                                        // The whole file is read into memory and handed to
                                        // Device.startOta. From here, progress and the result
                                        // arrive through deviceCallback.onOtaStateChanged.
                                        byte[] bytes = readFirmware(path);
                                        mDevice.startOta(bytes);
                                    }
                                });

                        checkOTADialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO",
                                new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        checkOTADialog.show();
                    }else{
                        tipDialog("The firmware is the latest.");
                    }
                }
            }
        }
    }

    /**
     * Compares only the first two parts, as hex numbers, the form of the remote's version bytes.
     * Current "1.3" against new "2.0" or "1.4" is true. "1.3" against "1.3.9" is false. "01.09"
     * against "01.0A" is true. A part that is not hex digits throws NumberFormatException.
     */
    private boolean isNeedBleOTAByVer(String[] versions, String[] newVesions) {
        return (Integer.parseInt(newVesions[0], 16) > Integer.parseInt(versions[0], 16))
                    || (Integer.parseInt(newVesions[0], 16) == Integer.parseInt(versions[0], 16)
                        && Integer.parseInt(newVesions[1], 16) > Integer.parseInt(versions[1], 16));

    }

    /**
     * Sizes the array from available() and fills it with one read call. On IOException the trace
     * is printed and null is returned.
     */
    private byte[] readFirmware(String path) {
        InputStream inStream = null;
        try {
            inStream = new FileInputStream(path);
            byte[] bytes = new byte[inStream.available()];
            inStream.read(bytes);
            inStream.close();
            inStream = null;
            return bytes;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private boolean checklocationPermission() {
        // The result of GPSPermissionUtils is logged and returned unchanged.
        // checkAllLocationPermission and scanTask both depend on it.
        boolean locser = GPSPermissionUtils.checkGPSpermission();
        Log.d(TAG, "initBle: locser=" + locser);
        return locser;
    }


    private void startBleScan() {
        // Checked again here because the scan-again YES button calls this directly, without the
        // checks in onClick. The HUD is non-cancellable, so it stays until dismissHud runs after
        // the scan or connect.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            tipDialog("Please turn on the phone bluetooth");
            return;
        }
        hud = KProgressHUD.create(mMainActivity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Scanning Remote Control...")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f);
        hud.show();
        scanToggle();
    }

    private void scanAgainDialog() {
        // YES detaches the callback before disconnecting, so the drop does not raise the "please
        // scan again" dialog, then starts a fresh scan. NO only closes the dialog.
        mScanAgainDialog = new AlertDialog.Builder(mMainActivity).create();
        mScanAgainDialog.setTitle(R.string.alter_dialog_title);
        mScanAgainDialog.setMessage("A Remote Control has been connected, whether to disconnect it and scan another device?");
        mScanAgainDialog.setCancelable(true);
        mScanAgainDialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES",
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDevice.setDeviceStateCallback(null);
                        mDevice.disconnect();
                        startBleScan();
                    }
                });

        mScanAgainDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO",
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        mScanAgainDialog.show();
    }


    private void scanToggle() {
        // Clearing the list here makes index 0 the first device reported by this scan. The posted
        // runnable starts the LE scan and then schedules scanTask; with scanDelay 0 and
        // SCAN_PERIOD 10000, the scan starts at once and stops after 10 seconds.
        mScanHandler.removeCallbacks(scanTask);
        mScanning = true;
        mDeviceList.clear();
        mScanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run: threadname=" + Thread.currentThread().getName());
                Log.d(TAG, "run: mBluetoothAdapter =" + String.valueOf(mBluetoothAdapter));
                mBluetoothAdapter.startLeScan(scanCallback);
                mScanHandler.postDelayed(scanTask, SCAN_PERIOD);
            }
        }, scanDelay);
    }

    private Runnable scanTask = new Runnable() {
        @Override
        public void run() {
            // If Bluetooth was switched off during the scan, the HUD and fields are reset and no
            // device is connected.
            if (!checkBleState()) {
                dismissHud();
                tvSetEmptyText();
                tipDialog("Please turn on the phone bluetooth");
            } else {
                Log.d(TAG, "run: ADV#stopScan");
                mScanning = false;
                mBluetoothAdapter.stopLeScan(scanCallback);

                // Location is rechecked after stopping, since it can be turned off while the scan
                // runs.
                if (!checklocationPermission()) {
                    dismissHud();
                    tvSetEmptyText();
                    tipDialog("Please turn on the phone location permission");
                    return;
                }
                if (mDeviceList != null && mDeviceList.size() > 0) {
                    // The first device found is chosen, not the one with the strongest signal. The
                    // rssi updates in scanCallback do not change which entry is first.
                    AdvDevice advDevice = mDeviceList.get(0);
                    mDevice = new Device(advDevice.device, advDevice.scanRecord, advDevice.rssi);
                    mDevice.setDeviceStateCallback(deviceCallback);
                    connectToggle();
                } else {
                    dismissHud();
                    tvSetEmptyText();
                    tipDialog("No remote control is found. Make sure your remote enters broadcast state.");
                }
            }
        }
    };


    private void dismissHud() {
        // Skips dismissing when the activity is detached or finishing. This is shared by scanTask,
        // the connect callbacks and onDestroy.
        if (hud != null && mMainActivity != null && !mMainActivity.isFinishing()) {
            hud.dismiss();
        }
    }

    private void connectToggle() {
        // Skipped when the activity is gone. While the fragment is not active, the connection
        // waits until onResume.
        if (mMainActivity == null || mMainActivity.isFinishing()) return;
        if (!isFragmentActive) {
            mPendingConnect = true;
            return;
        }
        // The HUD from startBleScan is still showing, so only its label changes. deviceCallback
        // dismisses it on connect or disconnect.
        if (hud != null) {
            hud.setLabel("Connecting Remote Control...");
        }
        mDevice.connect(mMainActivity);
        // State 1 marks a connect in progress until onConnected sets 2 or onDisconnected sets 0.
        // onClick and onDestroy use it to decide whether to disconnect.
        mConnectState = 1;
    }


    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            Log.d(TAG, "onLeScan: threadName=" + Thread.currentThread().getName());
            Log.d(TAG, "scan:" + device.getName() + " mac:" + device.getAddress() + " rssi:" + rssi +
                    " record:  " + Arrays.bytesToHexString(scanRecord, ":"));
            String name = device.getName();

            // Unnamed devices are skipped, as are names that contain none of the three accepted
            // substrings.
            if (TextUtils.isEmpty(name)) return;
            boolean isValidName = name.contains("telink") || name.contains("MF-")
                    || name.contains("UV-");
            if (!isValidName) return;
            final String sversion;
            String sbatteryValue = "None";
            boolean isUvcValue = false;
            // The default-named remote carries no readable version or battery in its record: it
            // gets the fixed version "01.01" and battery stays "None".
            if (name.contains("telink")) {
                mTv_battery.setVisibility(View.GONE);
                String version = "01.01";
                Log.d(TAG, "onLeScan: the version of telink :" + version);
                sversion = version;
            } else {
                // The record is turned into ":"-separated hex tokens. The loop below reads fields
                // by their position after the marker token.
                String scanreFFString = Arrays.bytesToHexString(scanRecord, ":");
                Log.d(TAG, "onLeScan: scanreFFString=" + scanreFFString);
                String[] FFStringList = scanreFFString.split(":");
                String versionOne = "";
                String versionTwo = "";
                String battery = "";
                String hwVer="";
                String hwVerTwo="";
                String hwVerFFString = "FF";
                for (int i = 0; i < FFStringList.length; i++) {
                    // Only a token "FF" with at least five tokens after it counts. The loop stops
                    // at the first such "FF", so an FF among the values after it is not taken
                    // for another match. For a record ending in
                    // ":FF:05:01:01:02:..." this gives hwVer "05", hwVerTwo "01", versionOne "01",
                    // versionTwo "02", and battery from the next token.
                    if (hwVerFFString.equals(FFStringList[i]) && i + 5 < FFStringList.length) {
                        // When the token after "FF" is "05", the remote takes the firmware file
                        // stored under key_uvc_remote_file_path.
                        if ("05".equalsIgnoreCase(FFStringList[i+1])){
                           isUvcValue = true;
                        }

                        hwVer = FFStringList[i + 1];
                        hwVerTwo = FFStringList[i + 2];
                        versionOne = FFStringList[i + 3];
                        versionTwo = FFStringList[i + 4];
                        battery =FFStringList[i+5];

                        Log.d(TAG, "right onLeScan:hwVer = " + hwVer +",hwVerTwo="+hwVerTwo
                                +"versionOne="+versionOne+",versionTwo="+versionTwo+",battery="+battery );
                        break;
                    }
                }

                // If no marker matched, battery stays empty and sbatteryValue stays "None", which
                // onConnected uses to hide the battery row. Otherwise the token is converted by
                // convertBattery.
                if (TextUtils.isEmpty(battery) || battery.length() <= 0) {

                } else {
                    sbatteryValue = String.valueOf(convertBattery(battery));
                }
                // Joins the two version tokens with a dot: "01" and "02" give "01.02". With no
                // marker, both are empty and the result is ".".
                String version = new StringBuffer().append(versionOne).append(".").append(versionTwo).toString();
                sversion = version;
                Log.d(TAG, "onLeScan: the version of MF- WAC- :" + sversion);
            }
            final String sbattery = sbatteryValue;
            final boolean isUvc = isUvcValue;
            // A device already listed by address only gets its rssi refreshed, on the UI thread.
            // It is never added twice, so the first sighting keeps its place in the list.
            if (mDeviceList != null && mDeviceList.size() > 0) {
                for (final AdvDevice d : mDeviceList) {
                    if (device.getAddress().equals(d.device.getAddress())) {
                        if (d.rssi != rssi) {
                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    d.rssi = rssi;
                                }
                            });
                        }
                        return;
                    }
                }
            }
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The first remote added is the one scanTask connects, so it picks the
                    // firmware file for a later update.
                    if (mDeviceList.isEmpty()) {
                        mBinFile = new File(PrefUtils.readString(isUvc ? "key_uvc_remote_file_path" : "key_g3_remote_file_path"));
                    }
                    mDeviceList.add(new AdvDevice(device, rssi, scanRecord, sversion, sbattery));
                }
            });
        }
    };
    private Device.DeviceStateCallback deviceCallback = new Device.DeviceStateCallback() {
        @Override
        public void onConnected(Device device) {
            Log.d(TAG, " # onConnected");
            Log.d(TAG, "deviceCallback onConnected: threadName=" + Thread.currentThread().getName());
            // Set on the callback's thread before the UI post, so a scan tap that follows already
            // sees the connected state.
            mConnectState = 2;

            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissHud();
                    // Reads entry 0, which scanTask used to build mDevice. This assumes the list
                    // is unchanged since the connect started.
                    mName = mDeviceList.get(0).device.getName();
                    mBattery = mDeviceList.get(0).battery;
                    mVersion = mDeviceList.get(0).version;


                    if (mName.contains("telink")) {
                        mTv_name.setText("Name: " + mName);
                        mTv_battery.setVisibility(View.GONE);
                    } else {
                        mTv_name.setText("Name: " + mName);
                        // "None" comes from scanCallback when no battery was parsed; in that case
                        // the row is hidden instead of showing "Battery: None%".
                        if ("None".equalsIgnoreCase(mBattery)) {
                            mTv_battery.setVisibility(View.GONE);
                        } else {
                            mTv_battery.setVisibility(View.VISIBLE);
                            mTv_battery.setText("Battery: " + mDeviceList.get(0).battery + "%");
                        }
                    }

                    mTv_firmwareVersion.setText("Firmware Version: " + mVersion);
                    Log.d(TAG, "run: connected a remote control mac =" + mDeviceList.get(0).device.getAddress());
                }
            });
        }


        @Override
        public void onDisconnected(Device device) {
            Log.d(TAG, " # onDisconnected");
            // Only reported while a callback is attached. onClick, scanAgainDialog and onDestroy
            // detach it before their own disconnects, so this dialog appears only for drops they
            // did not start.
            mConnectState = 0;
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissHud();
                    // Resetting the fields puts back the "--:--" placeholder, so checkBleOta
                    // refuses an update until a new connect succeeds.
                    tvSetEmptyText();
                    Log.d(TAG, "run: maybe remote power off");
                    tipDialog("Can not connect a Remote Control, please scan again.");
                }
            });
        }

        @Override
        public void onServicesDiscovered(Device device, List<BluetoothGattService> services) {
            Log.d(TAG, " # onServicesDiscovered");
            // Looks for the service that holds Device.CHARACTERISTIC_UUID_WRITE. The break leaves
            // only the characteristic loop, so later services are still searched and the last
            // matching service wins.
            UUID targetServiceUUID = null;
            for (BluetoothGattService service : services) {
                for (BluetoothGattCharacteristic character : service.getCharacteristics()) {
                    if (character.getUuid().equals(Device.CHARACTERISTIC_UUID_WRITE)) {
                        targetServiceUUID = service.getUuid();
                        break;
                    }
                }
            }

            // When no service has the write characteristic, device.SERVICE_UUID is left as it was.
            if (targetServiceUUID != null) {
                device.SERVICE_UUID = targetServiceUUID;
            }

        }

        @Override
        public void onOtaStateChanged(Device device, int state) {
            Log.d(TAG, " # onOtaStateChanged");
            // 0 = failure, 1 = complete, 2 = progress
            switch (state) {
                case Device.OTA_FAILURE:
                    Log.d(TAG, "ota failure : ");
                    if (hud != null && mMainActivity != null && !mMainActivity.isFinishing()) {
                        hud.dismiss();
                    }
                    // The result text is sent through mInfoHandler, so the dialog is shown from
                    // that handler's thread and not from the callback's.
                    mInfoHandler.obtainMessage(MSG_INFO, "ota failure").sendToTarget();
                    break;
                case Device.OTA_SUCCESS:
                    Log.d(TAG, "ota success : ");
                    if (hud != null && mMainActivity != null && !mMainActivity.isFinishing()) {
                        hud.dismiss();
                    }
                    Log.d(TAG, "onOtaStateChanged: remote control ota complete");
                    mInfoHandler.obtainMessage(MSG_INFO, "ota complete").sendToTarget();
                    break;
                case Device.OTA_PROGRESS:
                    Log.d(TAG, "remote control ota progress : " + device.getOtaProgress());
                    break;
            }

        }
    };
    private Handler mInfoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_INFO) {
                // The message text is compared with the exact strings sent from onOtaStateChanged;
                // any other text shows nothing.
                if (msg.obj.equals("ota complete")) {
                    tipDialog("Firmware Update Successfully");
                } else if (msg.obj.equals("ota failure")) {
                    // On failure the battery row is made visible again, even for remotes where
                    // onConnected had hidden it.
                    mTv_battery.setVisibility(View.VISIBLE);
                    tipDialog("Firmware Update Failure");
                }
            }
        }
    };

    //电量转换
    private int convertBattery(String batteryl) {
        // Forces the first binary digit to 0, splits the rest into the first four digits and the
        // remainder, and joins the two values back as hex. For the eight digits 11100100, this
        // gives 01100100, halves 0110 and 0100, hex "6" and "4", and "64" parses to 100. For any
        // eight-digit input the result is the byte with its top bit cleared.
        String binary = Arrays.hexString2binaryString(batteryl);
        String substring = "0" + binary.substring(1);
        String substring1 = substring.substring(0, 4);
        String substring2 = substring.substring(4, substring.length());
        int parseInt = Integer.parseInt(substring1, 2);
        int parseInt2 = Integer.parseInt(substring2, 2);
        String s1 = Integer.toHexString(parseInt);
        String s2 = Integer.toHexString(parseInt2);
        int parseInt1 = (int) Integer.parseInt(s1 + s2, 16);
        Log.d("", "onClick: " + parseInt1);
        return parseInt1;
    }

    private void tvSetEmptyText() {
        // The "--:--" written here is the marker checkBleOta looks for in the name field to decide
        // that no remote is connected.
        mTv_name.setText("Name: --:--");
        mTv_firmwareVersion.setText("Firmware Version: --:--");
        mTv_battery.setText("Battery: --:--");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs first so the HUD is closed while the activity can still be checked.
        dismissHud();
        // Stops the scan only while one is running and Bluetooth is on. A connected or connecting
        // device is detached from callbacks first, then disconnected.
        if (mScanning && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.stopLeScan(scanCallback);
        }
        if (mDevice != null) {
            mDevice.setDeviceStateCallback(null);
            if (mConnectState != 0) {
                mDevice.disconnect();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes any of the three dialogs still showing. Only the latest tip dialog is tracked
        // through mDialog, so an earlier tip that is still open stays up.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (mScanAgainDialog != null && mScanAgainDialog.isShowing()) {
            mScanAgainDialog.dismiss();
        }
        if (checkOTADialog != null && checkOTADialog.isShowing()) {
            checkOTADialog.dismiss();
        }
    }

    @Override
    protected void lazyFetchData() {

    }

}
