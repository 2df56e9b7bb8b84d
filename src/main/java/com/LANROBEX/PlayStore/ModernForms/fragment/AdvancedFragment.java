/*
 * Shows an advanced-settings screen. On it the user can toggle firmware auto-update and a
 * sale-testing mode, upload or delete the local log, refresh the cloud firmware versions and open
 * the Bonjour list. Switch states are stored in PrefUtils preferences and mirrored in the
 * isUpdateOpen and isSaleOpen fields, which the click handlers flip and write back. A refresh
 * calls NetworkCenter.getLatestFWVers; its completion stores the cloud versions, compares them
 * with the saved firmware names and files, shows a dialog and redraws the version labels. The same
 * label redraw runs when a local broadcast reports that firmware downloads have finished.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.GetLatestFWResponse;
import com.LANROBEX.PlayStore.ModernForms.MyApplication;
import com.LANROBEX.PlayStore.ModernForms.NetworkCenter;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;
import com.LANROBEX.PlayStore.ModernForms.listener.OnSingleClickListener;
import com.LANROBEX.PlayStore.ModernForms.utils.AppUtils;
import com.LANROBEX.PlayStore.ModernForms.utils.MyToCloudLogManager;
import com.LANROBEX.PlayStore.ModernForms.utils.PrefUtils;
import com.zentetec.light.common.view.SettingItemView;

import java.io.File;

public class AdvancedFragment extends Fragment {

    public static final int REQUEST_WRITE_CODE = 1;
    private static final String TAG = "AdvancedFragment";
    private TextView mTv_update;
    private TextView mTv_log_toCloud;

    /**
     * Mirrors the "FirmwareUpdateIsOpen" preference; onViewCreated sets it again from stored
     * state, so the initializer only covers the time before the view exists.
     */
    private boolean isUpdateOpen = true;
    private boolean isSaleOpen = false;

    private MainActivity mMainActivity;
    private ImageView mIv_firmwareUpdate;
    private TextView mBt_log_export;
    private TextView mBt_log_clear;
    private ImageView mIv_sale_test;
    private TextView mTv_sale_test;
    private TextView mTv_using_endpoint;

    private TextView mTv_g2;
    private TextView mTv_g3;

    /**
     * Only the downloads-finished action triggers work; the "DeviceHasBeenUpdated" action
     * registered in onCreate reaches here but matches no case, so it is only logged.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "mReceiver action=" + action);
            if (action != null) {
                switch (action) {
                    case "com.LANROBEX.PlayStore.ModernForms.action_fws_have_been_download":
                        updateTheVersDowanloadUI();
                        break;
                }
            }
        }
    };

    public AdvancedFragment() {
        // Required empty public constructor
    }

    public static AdvancedFragment newInstance() {
        AdvancedFragment fragment = new AdvancedFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.LANROBEX.PlayStore.ModernForms.DeviceHasBeenUpdated");
        filter.addAction("com.LANROBEX.PlayStore.ModernForms.action_fws_have_been_download");
        // The receiver is registered in onCreate and unregistered in onDestroy, so it spans every
        // view the fragment creates, not just one.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(mReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_advanced, container, false);
        return v;
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view fields are assigned here, so every method that touches them depends on
        // onViewCreated having run.
        mIv_firmwareUpdate = view.findViewById(R.id.iv_firmwareUpdate);
        mTv_update = view.findViewById(R.id.tv_update);
        mTv_log_toCloud = view.findViewById(R.id.tv_log_toCloud);
        mTv_sale_test = view.findViewById(R.id.tv_sale_test);
        mTv_g2 = view.findViewById(R.id.tv_G2_version);
        mTv_g3 = view.findViewById(R.id.tv_G3_version);
        mTv_using_endpoint = view.findViewById(R.id.tv_using_endpoint);
        mBt_log_export = view.findViewById(R.id.bt_log_export);
        mBt_log_clear = view.findViewById(R.id.bt_log_clear);
        mIv_sale_test = view.findViewById(R.id.iv_sale_test);
        Button bt_refresh = view.findViewById(R.id.bt_fw_refresh);
        LinearLayout mLl_sale = view.findViewById(R.id.ll_sale_test);
        RelativeLayout mLl_log = view.findViewById(R.id.ll_log_toCloud);
        SettingItemView sivBonjour = view.findViewById(R.id.siv_advanced_bonjour_item);
        // The Bonjour row background is set only when the fragment has a context; otherwise the
        // row keeps its layout background.
        Context context = getContext();
        if (context != null) {
            sivBonjour.setBackground(AppCompatResources.getDrawable(context, R.drawable.common_bg_setting_item_linear_water));
        }


        //load data
        if (PrefUtils.readBoolean("key_user_sale_right")) {
            mLl_sale.setVisibility(View.VISIBLE);
        } else {
            mLl_sale.setVisibility(View.GONE);
        }

        // The firmware switch counts as on when the preference was never written, because the
        // explicit default is true.
        boolean switchStatus = PrefUtils.readBoolean("FirmwareUpdateIsOpen", true);

        boolean isSaleTestingSwitchOpen = PrefUtils.readBoolean("key_sale_switch_status");
        // The endpoint label is shown only while sale testing is on, and didClickSaleTest keeps
        // the same pairing.
        if (isSaleTestingSwitchOpen) {
            isSaleOpen = true;
            mIv_sale_test.setImageDrawable(mMainActivity.getDrawable(R.drawable.warm_switch));
            mTv_using_endpoint.setVisibility(View.VISIBLE);
        } else {
            isSaleOpen = false;
            mIv_sale_test.setImageDrawable(mMainActivity.getDrawable(R.drawable.switch_grey));
            mTv_using_endpoint.setVisibility(View.GONE);
        }

        // "LastCloseTime" is written by didClickFirmwareSwitch when the user turns the switch off.
        // It is only consulted when the stored status is off.
        long close_time = PrefUtils.readLong("LastCloseTime");
        if (switchStatus) {
            mIv_firmwareUpdate.setImageDrawable(mMainActivity.getDrawable(R.drawable.warm_switch));
            isUpdateOpen = true;
        } else {
            // A switched-off update setting expires after six hours (1000*60*60*6 = 21,600,000 ms,
            // which fits in an int). For example, if it was closed 7 h ago, differ is 25,200,000
            // ms, so the switch is turned back on and the preference is rewritten to true. If it
            // was closed 2 h ago, the switch stays grey.
            long differ = System.currentTimeMillis() - close_time;
            if (differ > 1000 * 60 * 60 * 6) {//6hr
                mIv_firmwareUpdate.setImageDrawable(mMainActivity.getDrawable(R.drawable.warm_switch));
                PrefUtils.writeBoolean("FirmwareUpdateIsOpen", true);
                isUpdateOpen = true;
            } else {
                mIv_firmwareUpdate.setImageDrawable(mMainActivity.getDrawable(R.drawable.switch_grey));
                isUpdateOpen = false;
            }
        }

        // Deletes the local log file straight away, with no confirmation dialog or feedback.
        mBt_log_clear.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                MyToCloudLogManager.deleteLocalFile();
            }
        });

        // The export button uploads the log to the cloud rather than writing it anywhere local.
        mBt_log_export.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                didClickLogToCloudSwitch();
            }
        });
        mIv_firmwareUpdate.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                didClickFirmwareSwitch();
            }
        });

        mIv_sale_test.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                didClickSaleTest();
            }
        });

        bt_refresh.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                checkLatestFirmwareIsDownloaded();
            }
        });

        // The activity is checked for null because the listener can fire after onDetach has
        // cleared it.
        sivBonjour.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mMainActivity != null) {
                    mMainActivity.openBonjourList();
                }
            }
        });


        // Fills the version labels from the stored preferences, so the last known versions show
        // before any refresh runs.
        updateTheVersDowanloadUI();

        changeSizeForTab(view);
    }


    /**
     * Makes sure the files/Firmware directory exists; mkdir does nothing when the directory is
     * already there. It then shows a loading indicator and requests the latest versions. The
     * indicator is dismissed in mGetLatestFwCompletion, for both null and non-null responses, as
     * long as the activity is still alive.
     */
    public void checkLatestFirmwareIsDownloaded() {
        String fullPath = MyApplication.getContext().getFilesDir().toString() + "/Firmware";
        File mDir_FW = new File(fullPath);
        mDir_FW.mkdir();

        if (mMainActivity != null) {
            mMainActivity.showLoading(null, null, true);
        }
        NetworkCenter.getLatestFWVers(mGetLatestFwCompletion);
    }

    private void changeSizeForTab(View view) {
        // Enlarges the labels to text size 25 and swaps the logo only on tablets; the inner tablet
        // check repeats the outer one.
        if (AppUtils.isTablet()) {
            mTv_update.setTextSize(25);
            mTv_log_toCloud.setTextSize(25);
            mTv_sale_test.setTextSize(25);
            mTv_g2.setTextSize(25);
            mTv_g3.setTextSize(25);

            //setting logo
            if (AppUtils.isTablet()) {
                ImageView imageView = view.findViewById(R.id.imageView18);
                AppUtils.setIvLogoForTablet(imageView);
            }
        }
    }

    /**
     * Flips the sale-test flag, persists it, and updates the icon and the endpoint label together.
     * It then asks the activity to check the firmware downloads again.
     */
    private void didClickSaleTest() {
        isSaleOpen = !isSaleOpen;
        if (isSaleOpen) {
            PrefUtils.writeBoolean("key_sale_switch_status", true);
            mIv_sale_test.setImageDrawable(mMainActivity.getDrawable(R.drawable.warm_switch));
            mTv_using_endpoint.setVisibility(View.VISIBLE);
        } else {
            PrefUtils.writeBoolean("key_sale_switch_status", false);
            mIv_sale_test.setImageDrawable(mMainActivity.getDrawable(R.drawable.switch_grey));
            mTv_using_endpoint.setVisibility(View.GONE);
        }

        if (mMainActivity != null && !mMainActivity.isFinishing()) {
            mMainActivity.checkToSeeIfFirmwareIsDownloaded();
        }

    }

    /**
     * The labels are rewritten only when both cloud versions are non-empty; otherwise they keep
     * whatever text they had. A generation counts as downloaded when its cloud version equals the
     * saved firmware name, ignoring case, and the file at its saved path exists. For example,
     * cloud "1.2.3" with saved name "1.2.3" and the file present gives "Gen 1/2: 1.2.3
     * (Downloaded)"; if the file is removed, it gives "(Not Download)".
     */
    private void updateTheVersDowanloadUI() {
        if (mMainActivity != null && !mMainActivity.isFinishing()) {
            String latest_fw_g2Version = PrefUtils.readString("key_g2_fw_cloud_ver");
            String latest_fw_g3Version = PrefUtils.readString("key_g3_fw_cloud_ver");
            String g2_fw_default = PrefUtils.readString("key_g2_fw_name");
            String g3_fw_default = PrefUtils.readString("key_g3_fw_name");


            String g2_file_path = PrefUtils.readString("key_g2_fw_file_path");
            String g3_file_path = PrefUtils.readString("key_g3_fw_file_path");

            File g2File = new File(g2_file_path);
            File g3File = new File(g3_file_path);

            if (!TextUtils.isEmpty(latest_fw_g2Version) && !TextUtils.isEmpty(latest_fw_g3Version)) {
                String g2_fw_default_info;
                String g3_fw_default_info;
                if (latest_fw_g2Version.equalsIgnoreCase(g2_fw_default) && g2File.exists()) {
                    g2_fw_default_info = latest_fw_g2Version + " (Downloaded)";
                } else {
                    g2_fw_default_info = latest_fw_g2Version + " (Not Download)";
                }
                if (latest_fw_g3Version.equalsIgnoreCase(g3_fw_default) && g3File.exists()) {
                    g3_fw_default_info = latest_fw_g3Version + " (Downloaded)";
                } else {
                    g3_fw_default_info = latest_fw_g3Version + " (Not Download)";
                }

                //show
                mTv_g2.setText("Gen 1/2: " + g2_fw_default_info);
                mTv_g3.setText("Gen 3: " + g3_fw_default_info);
            }
        }

    }

    /**
     * Saves a log entry tagged with the app version strings, shows a loading dialog, then starts
     * the upload. The result comes back through uploadFileCompleteion, which dismisses the loading
     * dialog.
     */
    private void didClickLogToCloudSwitch() {
        MyToCloudLogManager.saveLogForCloud(0L, "Android " + getString(R.string.app_version), AppUtils.getAppVersionName());
        mMainActivity.showLoading("Upload...", null, true);
        NetworkCenter.getInstance();
        NetworkCenter.uploadLogFileToCloud(uploadFileCompleteion);
    }

    /**
     * Turning the switch off stamps the current time so that onViewCreated can reopen it after six
     * hours. Turning it on leaves "LastCloseTime" as it is, since that value is read only while
     * the status is off.
     */
    private void didClickFirmwareSwitch() {
        //put on or off
        if (isUpdateOpen) {
            isUpdateOpen = false;
            long currentTimeMillis = System.currentTimeMillis();
            mIv_firmwareUpdate.setImageDrawable(mMainActivity.getDrawable(R.drawable.switch_grey));
            PrefUtils.writeBoolean("FirmwareUpdateIsOpen", false);
            PrefUtils.writeLong("LastCloseTime", currentTimeMillis);

        } else {
            isUpdateOpen = true;
            mIv_firmwareUpdate.setImageDrawable(mMainActivity.getDrawable(R.drawable.warm_switch));
            PrefUtils.writeBoolean("FirmwareUpdateIsOpen", true);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be a MainActivity; any other host makes this cast throw
        // ClassCastException.
        mMainActivity = (MainActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mMainActivity != null) {
            mMainActivity = null;
        }
        uploadFileCompleteion = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mReceiver);
    }

    /**
     * A null response is treated as failure: only the loading dialog is dismissed, and no
     * preferences or labels change.
     */
    NetworkCenter.GetLatestFwCompletion mGetLatestFwCompletion = new NetworkCenter.GetLatestFwCompletion() {

        @Override
        public void onCompletion(GetLatestFWResponse latestFWResponse) {
            if (latestFWResponse == null) {
                if (mMainActivity != null && !mMainActivity.isFinishing()) {
                    mMainActivity.dismissLoading();
                }
                return;
            }

            // The Gen 1/2 version sits at the top level of the response, while the Gen 3 and UVC
            // versions come from nested objects.
            String new_g2_version = latestFWResponse.getVersion();
            String new_g3_version = latestFWResponse.getGen3fan().getVersion();
            String new_uvc_version = latestFWResponse.getUvcfan().getVersion();

            // The versions are stored before the comparison so that the later call to
            // updateTheVersDowanloadUI reads the new values.
            PrefUtils.writeString("key_g2_fw_cloud_ver", new_g2_version);
            PrefUtils.writeString("key_g3_fw_cloud_ver", new_g3_version);
            PrefUtils.writeString("key_uvc_fw_cloud_ver", new_uvc_version);

            String g2_fw_default = PrefUtils.readString("key_g2_fw_name");
            String g3_fw_default = PrefUtils.readString("key_g3_fw_name");
            String uvc_fw_default = PrefUtils.readString("key_uvc_fw_name");

            Log.d(TAG, "checkLatestFirmwareIsDownloaded onCompletion: G2 saved version=" + g2_fw_default + ", new version=" + new_g2_version);
            Log.d(TAG, "checkLatestFirmwareIsDownloaded onCompletion: G3 saved version=" + g3_fw_default + ", new version=" + new_g3_version);
            Log.d(TAG, "checkLatestFirmwareIsDownloaded onCompletion: UVC saved version=" + uvc_fw_default + ", new version=" + new_uvc_version);

            String g2_file_path = PrefUtils.readString("key_g2_fw_file_path");
            String g3_file_path = PrefUtils.readString("key_g3_fw_file_path");
            File g2File = new File(g2_file_path);
            File g3File = new File(g3_file_path);

            // A download is needed when either generation's saved name is not exactly equal to the
            // new version, or its file is missing. The UVC version is stored and logged but not
            // compared.
            boolean isToDownload = false;
            if (!g2_fw_default.equals(new_g2_version) || !g2File.exists()) {
                //g2 no ready
                isToDownload = true;
            }
            if (!g3_fw_default.equals(new_g3_version) || !g3File.exists()) {
                //g3 no ready
                isToDownload = true;
            }

            // Dialogs and the label refresh are skipped when the activity is gone or finishing.
            if (mMainActivity != null && !mMainActivity.isFinishing()) {
                mMainActivity.dismissLoading();

                if (isToDownload) {
                    mMainActivity.showMsgDialog(getString(R.string.alter_dialog_title),
                            getString(R.string.msg_version_ready_to_download),
                            (dialog, i) -> {
                                dialog.dismiss();
                            }, null);

                    // After the prompt is shown, the activity runs its own download check.
                    mMainActivity.checkToSeeIfFirmwareIsDownloaded();
                } else {
                    mMainActivity.showMsgDialog(getString(R.string.alter_dialog_title),
                            getString(R.string.msg_versions_up_to_date),
                            (dialog, i) -> {
                                dialog.dismiss();
                            }, null);
                }
                updateTheVersDowanloadUI();
            }
        }
    };

    /**
     * Picks the success or error dialog from status alone, then dismisses the loading dialog.
     * Nothing happens once the activity reference has been cleared.
     */
    NetworkCenter.DownloadImageCompletionHandler uploadFileCompleteion = new NetworkCenter.DownloadImageCompletionHandler() {
        @Override
        public void onCompletion(boolean status, String filePath) {
            if (mMainActivity != null) {
                if (status) {
                    mMainActivity.showMsgDialog(getString(R.string.alter_dialog_title),
                            getString(R.string.msg_upload_log_success),
                            (dialog, i) -> {
                                dialog.dismiss();
                            }, null);
                } else {
                    mMainActivity.showMsgDialog(getString(R.string.alter_dialog_title),
                            getString(R.string.msg_upload_log_error),
                            (dialog, i) -> {
                                dialog.dismiss();
                            }, null);
                }
                mMainActivity.dismissLoading();
            }
        }
    };
}
