/*
 * Shows a list of remote controls passed in through the arguments and runs a Bluetooth LE flow
 * around it. It checks for an adapter, for GPS and for Bluetooth being on, then scans for ten
 * seconds for the one remote whose MAC matches the selected row, and connects to that match
 * through Device. Results are reported in dialogs and a progress HUD. scanCallback keeps scan
 * results in mDeviceList on the UI thread, and scanTask reads them when the period ends;
 * deviceCallback brings connection events back and updates mConnectState. The adapter is cached by
 * getAdapter during initBle, so the later checks and the scan depend on initBle having run first.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;
import com.LANROBEX.PlayStore.ModernForms.adapter.RemoteCtrlAdapter;
import com.LANROBEX.PlayStore.ModernForms.bean.RemoteCtrlBean;
import com.LANROBEX.PlayStore.ModernForms.ble.bean.AdvDevice;
import com.LANROBEX.PlayStore.ModernForms.ble.bean.Device;
import com.LANROBEX.PlayStore.ModernForms.ble.util.Arrays;
import com.LANROBEX.PlayStore.ModernForms.utils.AppUtils;
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RemoteListFragment extends Fragment
        implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = RemoteListFragment.class.getSimpleName();

    /**
     * Bundle key shared by newInstance and onCreate; both sides must use the same string.
     */
    private static final String PARAMS_REMOTE_LIST = "remote_list";

    // ota version updata
    private AlertDialog checkOTADialog;

    private RecyclerView mRemotesRecView;
    private RemoteCtrlAdapter mRemoteCtrlAdapter;
    private List<RemoteCtrlBean> remoteCtrlBeanList;
    /**
     * Adapter position of the last tapped row, starting at 0; scanCallback compares each
     * advertiser against the MAC of remoteCtrlBeanList at this index.
     */
    private int mSelectPosition;

    // scan
    private static final long SCAN_PERIOD = 10000;

    /**
     * Stays null until getAdapter runs from initBle through isSupport; every later check treats a
     * null adapter as Bluetooth being off.
     */
    private BluetoothAdapter mBluetoothAdapter;
    // scaned device list
    private List<AdvDevice> mDeviceList = new ArrayList<>();
    /**
     * Runs both the delayed scan start and scanTask; onDestroy removes all of its pending work at
     * once.
     */
    private final Handler mScanHandler = new Handler();
    /**
     * True from scanToggle until scanTask stops the scan; onDestroy uses it to decide whether
     * stopLeScan is still needed.
     */
    private boolean mScanning = false;
    private AlertDialog mScanAgainDialog;

    /**
     * Built by scanTask from the scan result; while it is null no remote has been found, and
     * checkBleOta tells the user to scan first.
     */
    private Device mDevice;           // ota device

    // Device connect state
    // 0: disconnect ，1: connecting, 2: connected
    private int mConnectState = 0;

    /**
     * Holds the dialog from the most recent tipDialog call so onPause can dismiss it.
     */
    private AlertDialog mDialog;

    /**
     * Delay in milliseconds before scanToggle starts the LE scan; at 0 the start is posted to run
     * as soon as the handler is free.
     */
    private int scanDelay = 0;

    /**
     * Set in onAttach and cleared in onDetach; onConnected and connectToggle check it for null
     * before use.
     */
    private Context mContext;
    private TextView mDevicefw_check_button;
    private Button mBt_scan;
    private String mVersion;
    private TextView mTv_firmwareVersion, mTv_name;

    // progress shown while scanning and connecting
    KProgressHUD hud;

    /**
     * Puts the list into the arguments Bundle under PARAMS_REMOTE_LIST, so it is restored with the
     * fragment; onCreate reads it back.
     */
    public static RemoteListFragment newInstance(ArrayList<RemoteCtrlBean> list) {
        RemoteListFragment fragment = new RemoteListFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(PARAMS_REMOTE_LIST, list);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments remoteCtrlBeanList stays null; the selection listener and scanCallback
        // both test for that.
        if (getArguments() != null) {
            remoteCtrlBeanList = getArguments().getParcelableArrayList(PARAMS_REMOTE_LIST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_remote_control_list, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        // initBle is where mBluetoothAdapter gets filled in; startBleScan, scanTask and
        // checkBleState all read that cached value.
        initBle();
    }

    /**
     * Runs three checks in order and shows a tip for each one that fails. A failure does not stop
     * the later checks, so up to three dialogs can open. isSupport must run first because it loads
     * the adapter that initCheckBleState reads.
     */
    private void initBle() {
        //1. check for bluetooth support
        boolean isSupportble = isSupport(mContext.getApplicationContext());
        if (isSupportble == false) {
            if (hud != null) {
                if (hud.isShowing()) {
                    hud.dismiss();
                }
            }
            tipDialog("The phone did not support bluetooth");
        }

        //2. check for location permission
        initCheckLocPermission();
        //3. check for bluetooth state
        initCheckBleState();
    }

    /**
     * check bt status to turn on
     */
    private void initCheckBleState() {
        // When the bluetooth is off
        boolean isbleopened = checkBleState();
        if (!isbleopened) {
            tipDialog("Please turn on the phone bluetooth");
        }
    }

    // dialog tips can be used
    private void tipDialog(String msg) {
        // Builds a fresh dialog on each call and overwrites mDialog, so only the most recent one
        // stays reachable for onPause.
        mDialog = new AlertDialog.Builder(mContext).create();
        mDialog.setTitle(R.string.alter_dialog_title);
        mDialog.setMessage(msg);
        mDialog.setCancelable(true);
        mDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mDialog.show();
    }

    /**
     * Check for location permissions to be turned on
     */
    private void initCheckLocPermission() {
        // Passes only when the GPS provider is enabled; no runtime permission is queried here.
        boolean locpermit = checklocationPermission();
        if (locpermit == false) {
            if (hud != null) {
                if (hud.isShowing()) {
                    hud.dismiss();
                }
            }
            tipDialog("Please turn on the phone location permission");
        }
    }

    /**
     * check if bluetooth is turned on
     *
     * @return
     */
    private boolean checkBleState() {
        // A null adapter counts as off, which is also the result if getAdapter has not run yet.
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * determine if ble is supported
     *
     * @param context
     * @return
     */
    private boolean isSupport(Context context) {
        // Support means only that the system returned an adapter; as a side effect the adapter is
        // cached in mBluetoothAdapter.
        return getAdapter(context) != null;
    }

    /**
     * Get the Bluetooth adapter object
     *
     * @param context
     * @return
     */
    public BluetoothAdapter getAdapter(Context context) {
        // Fast path that skips the lock once the adapter is cached.
        if (null != mBluetoothAdapter) {
            return mBluetoothAdapter;
        }

        // The second null check inside the lock stops the adapter being fetched twice when two
        // threads miss the fast path together.
        synchronized (RemoteListFragment.this) {
            if (null == mBluetoothAdapter) {
                final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = bluetoothManager.getAdapter();
            }
        }
        return mBluetoothAdapter;
    }

    private void initView(View view) {
        mRemotesRecView = (RecyclerView) view.findViewById(R.id.recyclerview);
        // The adapter gets remoteCtrlBeanList exactly as onCreate read it, which may be null.
        mRemoteCtrlAdapter = new RemoteCtrlAdapter(mContext, remoteCtrlBeanList);
        mRemotesRecView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        mRemotesRecView.setAdapter(mRemoteCtrlAdapter);
        mRemoteCtrlAdapter.setSelectItemListener(new RemoteCtrlAdapter.SelectItemListener() {
            @Override
            public void selectItem(RemoteCtrlAdapter.RemoteCrlViewHolder holder, int position) {
                // The position is recorded before the list check; scanCallback later reads it to
                // choose the MAC to look for.
                mSelectPosition = position;
                if (remoteCtrlBeanList != null && remoteCtrlBeanList.size() > 0) {
                    Log.d(TAG, "selectItem: 点击了" + position + ",mac=" + remoteCtrlBeanList.get(position).getMac());
                    // Reached only for a non-empty list; it hands control to the host activity
                    // instead of scanning here.
                    didClickUpdate();
                }
            }
        });

        if (AppUtils.isTablet()) {
            ImageView ivLogo = view.findViewById(R.id.iv_logo);
            AppUtils.setIvLogoForTablet(ivLogo);
        }
    }


    /**
     * Click on Update to bring up the BLE OTA page
     */
    private void didClickUpdate() {
        // Skipped while the host is absent or finishing; otherwise the host is cast to
        // MainActivity, so this fragment must live in that activity.
        if (getActivity() != null && !getActivity().isFinishing()) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.didCLickBleOTA();
        }
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    private void checkBleOta() {
        String taobao = "v2";
        // The leading character is dropped before parsing, so "v2" yields 2.
        int newVersion = Integer.parseInt(taobao.substring(1));

        // Without a device from a finished scan there is nothing to compare, so the user is told
        // to scan first.
        if (mDevice == null) {
            tipDialog("No remote control is connected. Please use Scan to connect to a remote first.");
            return;
        }

        int currentVersion = Integer.parseInt(taobao.substring(mVersion.indexOf("v") + 1));

        // The prompt appears only when newVersion is strictly higher; an equal or lower version
        // returns silently.
        if (newVersion > currentVersion) {
            checkOTADialog = new AlertDialog.Builder(mContext).create();
            checkOTADialog.setTitle(R.string.alter_dialog_title);
            checkOTADialog.setMessage("A latest firmware is available, do you want to update it now?");
            checkOTADialog.setCancelable(true);
            checkOTADialog.setButton(DialogInterface.BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            checkOTADialog.setButton(DialogInterface.BUTTON_NEGATIVE, "NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            checkOTADialog.show();
        }
    }

    private boolean checklocationPermission() {
        boolean locser = isLocServiceEnable(mContext);
        Log.d(TAG, "initBle: locser=" + locser);
        return locser;
    }


    /**
     * Only the GPS provider counts, so location that comes from the network provider alone gives
     * false.
     */
    public static boolean isLocServiceEnable(Context context) {
        LocationManager locationManager
                = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        //gps
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (gps) {
            return true;
        }

        return false;
    }

    /*
     * scan
     * */
    private void startBleScan() {
        // Reads the cached adapter instead of calling getAdapter, so initBle must have run before
        // this.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            tipDialog("Please turn on the phone bluetooth");
            return;
        }

        // The HUD cannot be cancelled by the user, so it stays until code dismisses it, as
        // scanTask, deviceCallback and onDestroy do.
        hud = KProgressHUD.create(mContext)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Scanning Remote Control...")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f);
        hud.show();
        scanToggle();
    }

    /**
     * Asks before rescanning. YES disconnects any current device and restarts the whole scan; NO
     * only closes the dialog.
     */
    private void scanAgainDialog() {
        mScanAgainDialog = new AlertDialog.Builder(mContext).create();
        mScanAgainDialog.setTitle(R.string.alter_dialog_title);
        mScanAgainDialog.setMessage("A Remote Control has been connected, whether to disconnect it and scan another device?");
        mScanAgainDialog.setCancelable(true);
        mScanAgainDialog.setButton(DialogInterface.BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mDevice != null) {
                    mDevice.disconnect();
                }
                startBleScan();
            }
        });
        mScanAgainDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mScanAgainDialog.show();
    }


    /**
     * Scanner Enable/Close
     */
    private void scanToggle() {

        // Drops a pending stop left by an earlier scan, so a restarted scan gets a full
        // SCAN_PERIOD.
        mScanHandler.removeCallbacks(scanTask);
        mScanning = true;
        // Clearing the list here means scanTask sees only the devices found in this scan.
        mDeviceList.clear();
        mScanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Start scanning on the main thread
                Log.d(TAG, "run: threadname=" + Thread.currentThread().getName());
                Log.d(TAG, "run: mBluetoothAdapter =" + mBluetoothAdapter);
                if (mBluetoothAdapter != null) {
                    mBluetoothAdapter.startLeScan(scanCallback);
                    // scanTask is scheduled only after the scan actually starts; it stops the scan
                    // SCAN_PERIOD later (10000 ms) and acts on what was found.
                    mScanHandler.postDelayed(scanTask, SCAN_PERIOD);
                }

            }
        }, scanDelay);
    }

    /**
     * Ends a scan and picks the next step. Bluetooth off, GPS off, and nothing found each end with
     * the HUD dismissed and a tip. Otherwise the first list entry becomes mDevice and a connection
     * starts.
     */
    private Runnable scanTask = new Runnable() {
        @Override
        public void run() {
            // check for bluetooth is on?
            boolean isbleopened = checkBleState();
            if (isbleopened) {
                Log.d(TAG, "run: ADV#stopScan");
                mScanning = false;
                if (mBluetoothAdapter != null) {
                    mBluetoothAdapter.stopLeScan(scanCallback);
                }
                // check for location service
                boolean locpermit = checklocationPermission();
                if (locpermit == false) {
                    dismissHud();
                    tipDialog("Please turn on the phone location permission");
                } else {
                    // whether the remove list is Null
                    if (mDeviceList != null && mDeviceList.size() > 0) {
                        // scanCallback accepts only the selected row's MAC and keeps entries
                        // unique by address, so the list holds at most one device and index 0 is
                        // that remote.
                        AdvDevice advDevice = mDeviceList.get(0);
                        // Device gets the platform device, scan record and rssi; the version and
                        // battery stored in the AdvDevice are not passed on.
                        mDevice = new Device(advDevice.device, advDevice.scanRecord, advDevice.rssi);
                        // The state callback is attached before connectToggle, so the connection
                        // events reach deviceCallback.
                        mDevice.setDeviceStateCallback(deviceCallback);
                        connectToggle();
                    } else {
                        dismissHud();
                        tipDialog("No remote control is found. Make sure your remote enters broadcast state.");
                    }
                }
            } else {
                dismissHud();
                tipDialog("Please turn on the phone bluetooth");
            }
        }
    };

    /**
     * scanner call back
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        // Called for every advertiser. A device is kept only if its address matches the selected
        // row's MAC, ignoring case, and its name contains "telink" or "MF-WCBT". Version and
        // battery are then taken from the name type or the scan record before the entry goes to
        // the UI thread.
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            Log.d(TAG, "onLeScan: threadName=" + Thread.currentThread().getName());
            Log.d(TAG, "scan:" + device.getName() + " mac:" + device.getAddress() + " rssi:" + rssi
                    + " record:  " + Arrays.bytesToHexString(scanRecord, ":"));

            String deviceName = device.getName();

            //ignore other remote name,only add pointed remote name
            if (remoteCtrlBeanList != null
                    && remoteCtrlBeanList.get(mSelectPosition) != null
                    && remoteCtrlBeanList.get(mSelectPosition).getMac() != null
                    && remoteCtrlBeanList.get(mSelectPosition).getMac().equalsIgnoreCase(device.getAddress())
                    && deviceName != null
                    && (deviceName.contains("telink") || deviceName.contains("MF-WCBT"))) {
                String mac_address;
                String battery, versionTwo, versionOne;
                // For the telink type the battery column is hidden both in the adapter and on the
                // current row view, and a fixed version "01.01" with battery "None" is used.
                if (deviceName.contains("telink")) {
                    mRemoteCtrlAdapter.setbatteryGone();
                    TextView tv_battery = mRemotesRecView.findViewHolderForAdapterPosition(mSelectPosition).itemView.findViewById(R.id.tv_battery);
                    tv_battery.setVisibility(View.GONE);
                    mac_address = "01.01";
                    battery = "None";
                    Log.d(TAG, "onLeScan: the version of telink :" + mac_address);
                } else if (deviceName.contains("MF-WCBT")) {
                    // scan record as colon separated hex bytes
                    String scanreFFString = Arrays.bytesToHexString(scanRecord, ":");
                    Log.d(TAG, "onLeScan: scanreFFString=" + scanreFFString);
                    String[] split = scanreFFString.split(":");

                    versionOne = "";
                    versionTwo = "";
                    battery = "";
                    // For the first "FF" entry in the hex list that has five entries after it, the
                    // entries 3, 4 and 5 places later become versionOne, versionTwo and battery.
                    // Example: "FF:aa:bb:01:02:E4" gives version "01.02" and
                    // battery "E4".
                    for (int i = 0; i + 5 < split.length; i++) {
                        if ("FF".equals(split[i])) {
                            versionOne = split[i + 3];
                            versionTwo = split[i + 4];
                            battery = split[i + 5];
                            break;
                        }
                    }

                    Log.d(TAG, "right onLeScan:versionOne=" + versionOne + ",versionTwo=" + versionTwo + ",battery=" + battery);
                    // An empty battery means no FF entry with five entries after it was found; it
                    // is passed on empty instead of being converted.
                    if (!battery.isEmpty()) {
                        battery = String.valueOf(convertBattery(battery));
                    }

                    // Joined as versionOne.versionTwo: "01" and "02" give "01.02", and with no FF
                    // entry the result is just ".".
                    StringBuffer sbVersion = new StringBuffer();
                    mac_address = sbVersion.append(versionOne)
                            .append(".")
                            .append(versionTwo)
                            .toString();
                    Log.d(TAG, "onLeScan: the version of MF-WCBT :" + mac_address);
                } else {
                    mac_address = "";
                    battery = "";
                }

                // Entries are unique by address. A repeat sighting only updates rssi on the UI
                // thread and keeps the version and battery from the first sighting.
                // battery is reassigned above, so the anonymous Runnable needs final copies.
                String finalVersion = mac_address;
                String finalBattery = battery;
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mDeviceList != null) {
                            for (AdvDevice advDevice : mDeviceList) {
                                if (device.getAddress().equals(advDevice.device.getAddress())) {
                                    advDevice.rssi = rssi;
                                    return;
                                }
                            }
                            mDeviceList.add(new AdvDevice(device, rssi, scanRecord, finalVersion, finalBattery));
                        }
                    }
                });
            }
        }
    };


    /**
     * Receives connection, service and OTA events from mDevice. onConnected and onDisconnected
     * update mConnectState, which onDestroy reads. They then switch to the UI thread before
     * touching the HUD, a toast or a dialog.
     */
    private Device.DeviceStateCallback deviceCallback = new Device.DeviceStateCallback() {
        @Override
        public void onConnected(Device device) {
            Log.d(TAG, " # onConnected");
            Log.d(TAG, "deviceCallback onConnected: threadName=" + Thread.currentThread().getName());
            // 2 means connected, per the state codes listed at mConnectState.
            mConnectState = 2;

            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissHud();
                    if (mContext != null) {
                        Toast.makeText(mContext, "Connect remote control successfully.", Toast.LENGTH_SHORT).show();
                    }
                    // Reads the first scanned entry only to log its address.
                    if (mDeviceList != null && mDeviceList.get(0) != null) {
                        String mac_address = mDeviceList.get(0).device.getAddress();
                        String name = mDeviceList.get(0).device.getName();
                        Log.d(TAG, " # onConnected..mac_address=" + mac_address);
                    }
                }
            });
        }

        @Override
        public void onDisconnected(Device device) {
            Log.d(TAG, " # onDisconnected");
            // Back to 0, so onDestroy does not call disconnect again.
            mConnectState = 0;

            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissHud();
                    Log.d(TAG, "run: maybe remote power off");
                    // The same message covers a failed connection attempt and a drop after
                    // connecting.
                    tipDialog("Can not connect a Remote Control, please scan again.");
                }
            });

        }

        @Override
        public void onServicesDiscovered(Device device, List<BluetoothGattService> services) {
            Log.d(TAG, " # onServicesDiscovered");

            // Searches every service for the characteristic Device.CHARACTERISTIC_UUID_WRITE.
            UUID SERVICE_UUID = null;
            for (BluetoothGattService service : services) {

                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                for (BluetoothGattCharacteristic c : characteristics) {
                    if (c.getUuid().equals(Device.CHARACTERISTIC_UUID_WRITE)) {
                        SERVICE_UUID = service.getUuid();
                        // This break leaves only the characteristic loop; the service loop goes
                        // on, so when several services hold the characteristic the last one wins.
                        break;
                    }
                }
            }
            // When no service holds it, device.SERVICE_UUID keeps its earlier value.
            if (SERVICE_UUID != null) {
                device.SERVICE_UUID = SERVICE_UUID;
            }
        }

        @Override
        public void onOtaStateChanged(Device device, int state) {
            Log.d(TAG, " # onOtaStateChanged");
            // OTA states are only logged; no UI is updated here.
            switch (state) {
                case Device.OTA_FAILURE:
                    Log.d(TAG, "ota failure : ");
                    break;
                case Device.OTA_SUCCESS:
                    Log.d(TAG, "ota success : ");
                    break;
                case Device.OTA_PROGRESS:
                    Log.d(TAG, "ota progress : " + device.getOtaProgress());
                    break;
            }
        }
    };

    /**
     * Turns the advertised hex byte into a number. The binary text is split into two 4-bit halves,
     * each half becomes one hex digit, and the two digits are parsed again as hex.
     */
    private int convertBattery(String battery) {
        // battery value is the advertised byte with its most significant bit cleared
        battery = "0" + Arrays.hexString2binaryString(battery).substring(1);
        // Example, for an eight-digit binary string: "E4" is 11100100, then becomes 01100100. The
        // halves 0110 and 0100 give "6" and "4", and "64" parses to 100.
        String battery1 = battery.substring(0, 4);
        String battery2 = battery.substring(4);
        int i1 = Integer.parseInt(battery1, 2);
        int i2 = Integer.parseInt(battery2, 2);

        String s1 = Integer.toHexString(i1);
        String s2 = Integer.toHexString(i2);
        String batteryAll = s1 + s2;
        int i = Integer.parseInt(batteryAll, 16);
        Log.d("", "onClick: " + i);
        return i;
    }


    /**
     * Convert Hexadecimal to letters
     *
     * @param hex
     * @return
     */
    public String convertHexToAscii(String hex) {
        // Each pair of hex digits becomes one char. The loop stops at hex.length() - 1, so a
        // trailing odd digit is dropped: "414" gives "A".
        StringBuilder sb = new StringBuilder();
        //49204c6f7665204a617661 split into two characters 49, 20, 4c...
        for (int i = 0; i < hex.length() - 1; i += 2) {
            String output = hex.substring(i, (i + 2));
            int decimal = Integer.parseInt(output, 16);
            sb.append((char) decimal);
        }
        return sb.toString();
    }


    /**
     * The HUD is dismissed whenever it is showing.
     */
    private void dismissHud() {
        if (hud != null) {
            if (hud.isShowing()) {
                hud.dismiss();
            }
        }
    }

    /**
     * Connect Enable/Close
     */
    private void connectToggle() {
        //update hud display content
        if (hud != null) {
            // The label changes only while the scan HUD is still showing; a dismissed HUD is not
            // shown again.
            if (hud.isShowing()) {
                hud.setLabel("Connecting Remote Control...");
            }
        }
        // connect needs a live Context, so after onDetach the call is skipped; mConnectState still
        // becomes 1 below in either case.
        if (mDevice != null && mContext != null) {

            mDevice.connect(mContext);
        }
        //switch state
        mConnectState = 1;
    }

    /**
     * The state callback is cleared before disconnecting, so onDisconnected cannot open a dialog
     * for a destroyed fragment. A connecting or connected device (state 1 or 2) is disconnected.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        dismissHud();
        // Passing null removes every pending Runnable, both the delayed scan start and scanTask,
        // so neither runs after destruction.
        mScanHandler.removeCallbacksAndMessages(null);

        // Stop scanning operation when it is active
        if (mScanning) {
            // stopLeScan is called only while the adapter is still enabled.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.stopLeScan(scanCallback);
            }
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
        // Dismisses the three tracked dialogs when the fragment leaves the foreground.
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
    public void onAttach(Context context) {
        super.onAttach(context);
        // Used to build dialogs, the HUD, the list adapter and the device connection.
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, onConnected and connectToggle see null and skip their Context work.
        mContext = null;
    }
}
