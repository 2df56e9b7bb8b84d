/*
 * Runs the Wi-Fi selection step of adding a device. It asks NetworkCenter to scan, waits,
 * downloads the result as a JSON array and lists the networks in a RecyclerView. Failed downloads
 * raise a retry counter that polls again, now and then restarts the scan, and finally asks the
 * user whether to try again. Tapping a row, with an extra confirmation when its icon is the
 * poor-signal one, or typing a name through the Other button opens a password dialog whose answer
 * goes to AddDeviceActivity.didFillOutNetworkInformation. The main-thread handler, the retry
 * counter and the isFragmentActive and mPendingReScan pair are shared by these paths, and
 * lifecycle callbacks remove pending posts and dismiss dialogs.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.LANROBEX.PlayStore.ModernForms.NetworkCenter;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.AddDeviceActivity;
import com.LANROBEX.PlayStore.ModernForms.listener.OnSingleClickListener;
import com.LANROBEX.PlayStore.ModernForms.utils.MyRssiUtils;
import com.LANROBEX.PlayStore.ModernForms.utils.MyToCloudLogManager;
import com.zentetec.light.common.BaseFragment;
import com.zentetec.light.common.utils.OnClickUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 连接WIFI
 */
public class AddDeviceStepThree extends BaseFragment implements View.OnClickListener {
    /**
     * Argument key under which newInstance stores the flag that onCreate reads back into mIsG3FW.
     */
    public static final String ARG_PARMS = "isG3FW";
    private static final String TAG = AddDeviceStepThree.class.getSimpleName();
    public AddDeviceActivity mAddDeviceActivity;
    View mView;
    RecyclerView   wifiView;
    WifiRecyclerAdapter adapter;
    ArrayList<NetworkObjects> allFoundWifs;
    ImageButton otherButton;
    private AlertDialog mAlertDialog;
    private boolean      mIsG3FW;
    /**
     * Counts failed downloads for operateError; only the Try Again button resets it to 0, so a
     * successful download leaves it unchanged.
     */
    int downRetryCount = 0;
    /**
     * True between onResume and onSaveInstanceState; while it is false, showReScanDialog sets
     * mPendingReScan for onResume to replay, and didClickANetwork shows nothing.
     */
    private boolean isFragmentActive;
    private boolean mPendingReScan;
    /**
     * Bound to the main looper, so both runnables run on the UI thread and can touch views and
     * dialogs.
     */
    protected final Handler handler     = new Handler(Looper.getMainLooper());
    /**
     * Posted 5000 ms after a scan completes. It is kept apart from downloadNetworkRunnable so each
     * kind of pending post can be removed on its own, though both start the same download.
     */
    private         Runnable getNetworkRunnable  = new Runnable() {
        @Override
        public void run() {
            didStartScanSuccessfullyDownloadFileNetworks();
        }
    };
    private         Runnable downloadNetworkRunnable  = new Runnable() {
        @Override
        public void run() {
            didStartScanSuccessfullyDownloadFileNetworks();
        }
    };

    /**
     * Puts the flag in the argument bundle so it survives fragment recreation; onCreate reads it
     * back.
     */
    public static AddDeviceStepThree newInstance(boolean isg3) {
        AddDeviceStepThree fragment = new AddDeviceStepThree();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PARMS, isg3);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mIsG3FW = getArguments().getBoolean(ARG_PARMS);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_add_device_step_three;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void lazyFetchData() {

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mView = view;
        wifiView = mView.findViewById(R.id.step_three_recycler_view);
        otherButton = mView.findViewById(R.id.step_three_other_button);
        otherButton.setOnClickListener(this);
        // The adapter holds the same list instance as allFoundWifs, so showNetworkList only has to
        // add to it and notify.
        adapter = new WifiRecyclerAdapter();
        allFoundWifs = new ArrayList<>();
        adapter.setAllDevices(allFoundWifs);
        adapter.SetOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Guards against an empty list; the position comes from the bound row's holder.
                if (allFoundWifs!=null && allFoundWifs.size()>0){
                    AddDeviceStepThree.NetworkObjects networkObjects = allFoundWifs.get(position);
                    if (networkObjects!=null){
                        Log.d("AddDeviceStepThree:", "Did Click a WiFi: "+networkObjects);
                        didClickANetwork(networkObjects);
                    }
                }
            }
        });
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(),1);
        wifiView.setLayoutManager(gridLayoutManager);
        wifiView.setAdapter(adapter);
        // A scan starts on each view creation, so a recreated view starts a new scan.
        startScanForNetworks();
    }

    /**
     * 扫描前回的所有本地网络
     */
    private void startScanForNetworks() {
        // This loading dialog is dismissed only by a non-empty download, by Stop on the rescan
        // dialog or by onDestroyView.
        showLoading("Add Device", "Scanning Network...", false);
        // The result is only logged. On every completion any pending download post is removed
        // before a new one is scheduled 5000 ms later, so repeated scans leave a single pending
        // download.
        NetworkCenter.requestToScanForNetworks(result -> {
            Log.d(TAG, "requestToScanForNetworks onCompletion: result=" + result);
            handler.removeCallbacks(getNetworkRunnable);
            handler.postDelayed(getNetworkRunnable, 5000);
        });
    }

    /**
     * 扫描网络回调
     */
    public void didStartScanSuccessfullyDownloadFileNetworks() {
        // A null, empty or "[]" answer counts as a failure for operateError; any other text closes
        // the loading dialog and is parsed into the list.
        NetworkCenter.requestToDownloadNetworks(networks -> {
            if (!TextUtils.isEmpty(networks)) {
                if (networks.equalsIgnoreCase("[]")) {
                    operateError();
                } else {
                    dismissLoading();
                    showNetworkList(networks);
                }
            } else {
                operateError();
            }
        });
}

    private void operateError() {
        // Worked trace: failures 1 to 4 retry the download after 2000 ms, failure 5 restarts the
        // scan (which waits 5000 ms before downloading), 6 to 9 retry again, 10 and 15 rescan, and
        // failure 20 stops polling and shows the rescan dialog.
        downRetryCount++;
        Log.d(TAG, "operateError: downRetryCount = " + downRetryCount);
        if (downRetryCount < 20) {
            if (downRetryCount % 5 == 0) {
                Log.d(TAG, "operateError: isG3 goto reScan");
                startScanForNetworks();
            } else {
                handler.postDelayed(downloadNetworkRunnable, 2000);
            }
        } else {
            showReScanDialog();
        }
    }

    private void showNetworkList(String result) {
        try {
            // The array is flat, alternating name and strength: ["Home","-40","Guest","-70"] gives
            // Home/-40 at i=1 and Guest/-70 at i=3; an odd last element has no partner and is
            // skipped.
            JSONArray networks = new JSONArray(result);
            ArrayList<String> nameList = new ArrayList<>();
            for (int i=1; i<networks.length(); i += 2) {
                String networkName = String.valueOf(networks.get(i - 1));
                String networkStrength = String.valueOf(networks.get(i));
                // Empty names and names already taken in this download are dropped, so the first
                // strength seen for a name wins; nameList is local, so rows already in
                // allFoundWifs from an earlier call are not compared.
                if (networkName.length()>0 && !nameList.contains(networkName)){
                    NetworkObjects networkObjects = new NetworkObjects(networkName, networkStrength);
                    allFoundWifs.add(networkObjects);
                    nameList.add(networkName);
                }
            }
            adapter.setAllDevices(allFoundWifs);
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            // On malformed JSON the stack trace is printed and the adapter is not notified.
            e.printStackTrace();
        }
    }

    private void showReScanDialog() {
        // Shows nothing once the host is finishing; after onSaveInstanceState it waits for the
        // next onResume.
        if (getActivity() == null || getActivity().isFinishing()) return;
        if (!isFragmentActive) {
            mPendingReScan = true;
            return;
        }
        // Closes any earlier alert first so mAlertDialog refers to the one showing, which
        // dismissAlert and onDestroyView rely on.
        dismissAlert();
        mAlertDialog = new AlertDialog.Builder(mAddDeviceActivity).create();
        mAlertDialog.setCancelable(true);
        mAlertDialog.setTitle(R.string.alter_dialog_title);
        mAlertDialog.setMessage(getString(R.string.dialog_error_retrie_network));
        mAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Try Again",(arg0, arg1) -> {
            // Resetting the counter gives the new scan another full round of 20 attempts before
            // this dialog returns.
            downRetryCount = 0;
            startScanForNetworks();
            arg0.dismiss();
        });
        mAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Stop",(dialog, which) -> {
            // Stop only closes the loading dialog; no retry is scheduled, so polling ends until
            // Try Again or a new view starts a scan.
            dismissLoading();
            dialog.dismiss();
        });
        mAlertDialog.show();
    }

    @Override
    public void onClick(View v) {
        // Drops taps that OnClickUtils.isFastClick reports as coming too soon after the previous
        // one.
        if (OnClickUtils.isFastClick()) return;

        if (mAddDeviceActivity!=null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mAddDeviceActivity);
            builder.setTitle("Network Name");
            builder.setMessage("Please enter your Network Name:");

            // get user input
            final EditText input = new EditText(mAddDeviceActivity);
            input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            input.setPadding(35, 0, 0, 30);
            input.setHint("Network Name");
            builder.setView(input);

            // user taps OK
            builder.setPositiveButton("OK", (dialog, which) -> {
                // The trimmed name must be non-empty; the new object has no strength, since it was
                // not scanned, and goes through the same password dialog as a listed network.
                String givenName = input.getText().toString().trim();
                if (!TextUtils.isEmpty(givenName)) {
                    if (givenName.length()>0){
                        NetworkObjects obj = new NetworkObjects();
                        obj.setNetworkName(givenName);
                        didClickANetwork(obj);
                    }
                }
                dialog.dismiss();
            });

            // user taps CANCEL
            builder.setNegativeButton("Cancel", (dialog, which) -> {
                dialog.cancel();
            });
            builder.show();
        }
    }

    public void didClickANetwork(NetworkObjects networkObj) {
        // Shows nothing when the host is detached or finishing, or after onSaveInstanceState has
        // cleared isFragmentActive.
        if (mAddDeviceActivity == null || getActivity() == null || getActivity().isFinishing() || !isFragmentActive) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(mAddDeviceActivity);
        builder.setTitle(networkObj.networkName);
        builder.setMessage("Please enter your Wi-Fi password");
        // get user input
        final EditText input = new EditText(mAddDeviceActivity);
        // The password variation masks the input, and NO_SUGGESTIONS asks the keyboard not to
        // offer suggestions for it.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setPadding(35, 0, 0, 30);
        input.setHint("Password");
        builder.setView(input);

        // user taps OK
        builder.setPositiveButton("OK", (dialog, which) -> {
            if (getActivity() instanceof AddDeviceActivity) {
                // Logs the chosen name to the cloud log first; the password is trimmed, so leading
                // or trailing spaces are removed before didFillOutNetworkInformation receives it.
                MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(),"AddDevices progress AddDeviceStepThree", "Select a Network:"+networkObj.getNetworkName());
                String password = input.getText().toString().trim();
                if (mAddDeviceActivity!=null && getActivity()!=null &&!getActivity().isFinishing()){
                    mAddDeviceActivity.didFillOutNetworkInformation(networkObj.getNetworkName(), password);
                }
                dialog.dismiss();
            }
        });

        // user taps CANCEL
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(),"AddDevices progress AddDeviceStepThree", "Cancel select a Network:"+networkObj.getNetworkName());
            dialog.cancel();
        });
        builder.show();
    }

    /**
     * One list row: the name and the strength text as read from the downloaded array, which
     * MyRssiUtils maps to an icon; rows created by manual entry have a null strength.
     */
    public class NetworkObjects {
        String networkName;
        String networkStrength;

        public NetworkObjects(String name, String strength) {
            this.networkName = name;
            this.networkStrength = strength;
        }

        public NetworkObjects(){

        }

        public String getNetworkName() {
            return networkName;
        }

        public void setNetworkName(String networkName) {
            this.networkName = networkName;
        }

        public String getNetworkStrength() {
            return networkStrength;
        }

        public void setNetworkStrength(String networkStrength) {
            this.networkStrength = networkStrength;
        }
    }

    /**
     * Row adapter over the fragment's list; it reaches into the outer fragment for requireContext,
     * mAddDeviceActivity and showMsgDialog.
     */
    public class WifiRecyclerAdapter extends RecyclerView.Adapter<WifiRecyclerAdapter.ViewHolder> {
        ArrayList<NetworkObjects> allWifiNetworks;
        OnItemClickListener mItemClickListener;
        int selectedIndex = -1;

        public void setAllDevices(ArrayList<NetworkObjects> allDevices) {
            this.allWifiNetworks = allDevices;
        }

        public void setSelectedIndex(int index) {
            selectedIndex = index;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public WifiRecyclerAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.add_step_three_item_layout, parent, false);
            return new WifiRecyclerAdapter.ViewHolder(v);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView ssid_name;
            private ImageView ivRssi;

            public ViewHolder(View itemView) {
                super(itemView);
                ssid_name = itemView.findViewById(R.id.add_three_ssid_name);
                ivRssi = itemView.findViewById(R.id.iv_rssi);
            }

        }

        @Override
        public void onBindViewHolder(@NonNull WifiRecyclerAdapter.ViewHolder holder, int position1) {
            try {
                // Reads the holder's current adapter position instead of the parameter; the click
                // listener below captures this value.
                int position = holder.getAdapterPosition();
                if (allWifiNetworks!=null && allWifiNetworks.size()>0){
                    NetworkObjects network = allWifiNetworks.get(position);
                    // The icon id worked out here also decides below whether a click needs
                    // confirmation.
                    int currentRssiDrawable = MyRssiUtils.getCurrentRssiDrawable(network.networkStrength);
                    holder.ivRssi.setVisibility(View.VISIBLE);
                    holder.ivRssi.setImageDrawable(AppCompatResources.getDrawable(requireContext(),currentRssiDrawable));
                    holder.ssid_name.setText(network.getNetworkName());
                    holder.itemView.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View view) {
                            // Rows with the poor-signal icon ask for confirmation, where Connect
                            // forwards to the item listener and GoBack only closes; other rows
                            // forward at once. SetOnItemClickListener must have been called before
                            // any click.
                            if (R.drawable.rssi_poor == currentRssiDrawable){
                                if (mAddDeviceActivity!=null && !mAddDeviceActivity.isFinishing()){
                                    showMsgDialog("Poor Network Signal", "The network you selected has a very weak signal strength. This could lead to poor performance of the system. Consider moving your access point or adding additional network devices to improve the signal.\nDo you still want to connect to this network?", (dialog, which) -> {
                                        dialog.dismiss();
                                        mItemClickListener.onItemClick(view,position);
                                    }, (dialog, which) -> {
                                        dialog.dismiss();
                                    }, true, "Connect","GoBack");
                                }
                            }else {
                                mItemClickListener.onItemClick(view,position);
                            }
                        }
                    });
                }
            }catch (Exception e){
                // Any failure while binding, such as requireContext throwing IllegalStateException
                // after detach, is printed and the row keeps its old content.
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return allWifiNetworks!=null ? allWifiNetworks.size() : 0;
        }

        public void SetOnItemClickListener(OnItemClickListener itemClickListener){
            this.mItemClickListener = itemClickListener;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    @Override
    public void onResume() {
        super.onResume();
        isFragmentActive = true;
        // Replays a rescan dialog that showReScanDialog put off while state was saved.
        if (mPendingReScan) {
            mPendingReScan = false;
            showReScanDialog();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Once state is saved, dialogs wait for the next onResume.
        isFragmentActive = false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast needs the host to be an AddDeviceActivity; any other host throws
        // ClassCastException here.
        mAddDeviceActivity = (AddDeviceActivity) context;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the loading and alert dialogs so they do not outlive the view.
        dismissLoading();
        dismissAlert();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any pending scan-completion and retry posts so neither runs after the fragment
        // is destroyed.
        handler.removeCallbacks(getNetworkRunnable);
        handler.removeCallbacks(downloadNetworkRunnable);
    }

    private void dismissAlert() {
        if (mAlertDialog != null && mAlertDialog.isShowing()){
            mAlertDialog.dismiss();
        }
    }
    @Override
    public  void onDetach() {
        super.onDetach();
        // Cleared here so the null checks in onClick and didClickANetwork detect a detached
        // fragment.
        mAddDeviceActivity = null;
    }
}
