package com.LANROBEX.PlayStore.ModernForms.activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import com.LANROBEX.PlayStore.ModernForms.DownloadTask;
import com.LANROBEX.PlayStore.ModernForms.LevelSlider;
import com.LANROBEX.PlayStore.ModernForms.NetworkCenter;
import com.LANROBEX.PlayStore.ModernForms.Objects.ControllerObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceShadow;
import com.LANROBEX.PlayStore.ModernForms.Objects.GroupObject;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.ShadowManager;
import com.LANROBEX.PlayStore.ModernForms.manager.NetworkManager;
import com.LANROBEX.PlayStore.ModernForms.service.IService;
import com.LANROBEX.PlayStore.ModernForms.utils.BitmapUtils;

import io.reactivex.disposables.CompositeDisposable;
import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    TextView levelText;
    LevelSlider levelSlider;
    int level;
    DeviceObject currentControlledDevice;
    GroupObject currentControlledGroup;
    JSONObject awaitingChanged;

    private boolean isNature;

    private boolean isOnResume;
    boolean sendActive = false;
    int sendDelay = 300;
    private DownloadTask mDownloadG2FwTask, mDownloadG3FwTask;
    Handler myHandler = new Handler();
    private CompositeDisposable mCompositeDisposable;
    private boolean isActivityActive;
    private IService mIService;


    /**
     * Failure is retried by passing the same count, url and version back to
     * attemptToDownloadFirmware2; success only logs. Because this class is static, the method it
     * calls has to be static as well.
     */
    private static class DownloadTaskComplete implements DownloadTask.DownloadComplete {

        int count;
        String url;
        String version;

        DownloadTaskComplete(int count, String url, String version) {
            this.count = count;
            this.url = url;
            this.version = version;
        }

        @Override
        public void onCompletion(boolean success) {
            if (success) {
                Log.d("MainActivity", "onCompletion: Successful");
            } else {
                Log.d("MainActivity", "onCompletion: Failed");
                attemptToDownloadFirmware2(this.count, url, version);
            }
        }
    }




    /**
     * In nature mode an up step always lands on an even level: from an even level it adds 2, from
     * an odd one it adds 1. For example 3 goes to 4 and 4 goes to 6. The level < 6 check caps both
     * modes at 6, so nature tops out at breeze LV3.
     */
    public void didClickUpLevel(View v) {
        Log.d("ClickLevelUp", "DidClickLevel Up" + v.getId());
        if (ShadowManager.getInstance().getCanControl()) {

            if (level < 6) {
                if (isNature) {
                    // The step size depends on parity so that a level left odd by the other mode
                    // snaps to the next even value instead of skipping past it.
                    if ((level % 2) == 0) {
                        level = level + 2;
                    } else {
                        level = level + 1;
                    }
                } else {
                    level = level + 1;
                }
            }


            // This runs even when level was already 6, so a press at the top still re-sends the
            // current speed and turns the slider on.
            levelSlider.setOnState(true);
            if (isNature) {
                // Nature levels are stored doubled: windSpeed and the label use level / 2, so
                // level 4 shows "Breeze LV2" and sends windSpeed 2.
                levelText.setText("Breeze\nLV" + level / 2);
                levelText.setTextSize(18);
                try {
                    awaitingChanged.put("wind", true);
                    awaitingChanged.put("windSpeed", level / 2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                levelSlider.setCurrentLevel(level);
            } else {
                levelText.setText("LV" + level);
                levelText.setTextSize(26);
                try {
                    awaitingChanged.put("fanSpeed", level);
                    awaitingChanged.put("fanOn", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                levelSlider.setCurrentLevel(level);
            }

            // Rapid clicks are merged here. Only the first click within a burst posts
            // sendRunnable, and it fires sendDelay ms later. While sendActive is true, later
            // clicks only overwrite keys in awaitingChanged and do not post again.
            if (!sendActive) {
                sendActive = true;
                myHandler.postDelayed(sendRunnable, sendDelay);
            }
        } else {
            toastOfflineMsg();
        }
        // This runs whether or not the device could be controlled, so UI state is refreshed after
        // an offline tap too.
        checkAllStates();
    }

    /**
     * This mirrors didClickDownLevel's stepping. In nature mode an even level drops by 2 and an
     * odd one by 1, so 5 goes to 4, 2 goes to 0, and 1 goes to 0. At level 0 nothing changes and
     * nothing is sent.
     */
    public void didClickDownLevel(View v) {
        Log.d("ClickLevelDown", "DidClickLevel Down" + v.getId());
        if (ShadowManager.getInstance().getCanControl()) {

            if (level > 0) {
                if (this.isNature) {
                    if ((level % 2) == 0) {
                        level = level - 2;
                    } else {
                        level = level - 1;
                    }
                } else {
                    level = level - 1;
                }

                if (isNature) {
                    levelText.setText("Breeze\nLV" + level / 2);
                    levelText.setTextSize(18);
                } else {
                    levelText.setText("LV" + level);
                    levelText.setTextSize(26);
                }
                // Only the fan mode turns the device off at zero, by sending fanOn false and
                // showing "OFF". In nature mode reaching 0 adds no keys to awaitingChanged and
                // keeps the "Breeze LV0" label and the slider's on state. The send is still
                // scheduled below.
                if (level == 0) {
                    if (!isNature) {
                        try {
                            awaitingChanged.put("fanOn", false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        levelSlider.setOnState(false);
                        levelText.setText("OFF");
                        levelText.setTextSize(26);
                    }
                } else {
                    if (isNature) {
                        try {
                            awaitingChanged.put("wind", true);
                            awaitingChanged.put("windSpeed", level / 2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            awaitingChanged.put("fanSpeed", level);
                            awaitingChanged.put("fanOn", true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    levelSlider.setOnState(true);
                }
                levelSlider.setCurrentLevel(level);
                if (!sendActive) {
                    sendActive = true;
                    myHandler.postDelayed(sendRunnable, sendDelay);
                }
            }
        } else {
            toastOfflineMsg();
        }
        checkAllStates();
    }

    /**
     * Toasts only while the main page is showing. If both a device and a group are set, both
     * messages are shown. A group with a null or empty device list gets the "no devices" text
     * rather than "offline".
     */
    private void toastOfflineMsg() {
        if (isOnMainPage()) {
            if (currentControlledDevice != null) {
                toastMsg(getString(R.string.the_device_offline));
            }
            if (currentControlledGroup != null) {
                if (currentControlledGroup.getDevices() == null || currentControlledGroup.getDevices().size() <= 0) {
                    toastMsg(getString(R.string.the_group_no_devices));
                } else {
                    toastMsg(getString(R.string.the_devices_of_group_offline));
                }
            }
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside. Its only listener signs the user out.
     */
    public void showLoginExpired() {
        showNonCancelOutsideDialog(getString(R.string.account_expired), getString(R.string.login_expired_tip), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                signOutNow();
            }
        }, null, "", "");
    }

    /**
     * Saturation 0 gives greyscale and 1 leaves colours unchanged. The int parameter allows only
     * whole values.
     */
    public ColorMatrixColorFilter getGreyFilter(int saturation) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(saturation);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        return filter;
    }

    /**
     * Returns null, not an empty list, for a null group or one with no devices.
     * getIndexCanControlInGroup treats null as "use index 0".
     */
    private List<String> getGroupDeviceIds(GroupObject groupObject) {
        List<String> deviceIds = null;
        if (groupObject != null && groupObject.getDevices() != null && groupObject.getDevices().size() > 0) {
            deviceIds = new ArrayList<>();
            for (DeviceObject obj : groupObject.getDevices()) {
                deviceIds.add(obj.getClientId());
            }
        }
        return deviceIds;
    }

    /**
     * Returns the position in deviceIds of the first device that can be reached. Local control is
     * checked before cloud control, and the two are never combined. The result is 0 when the list
     * is null or empty, when no device matches, when neither control mode is on, or when an
     * exception is caught. That makes "first device" and "none found" look the same to the caller.
     */
    private int getIndexCanControlInGroup(List<String> deviceIds) {
        int indexController = 0;
        try {
            if (deviceIds != null && deviceIds.size() > 0) {
                if (ShadowManager.getInstance().getLocalControl()) {
                    Collection<String> localIds = ShadowManager.getInstance().getAllClientIdsInLocal();
                    for (int i = 0; i < deviceIds.size(); i++) {
                        String id = deviceIds.get(i);
                        for (String localId : localIds) {
                            if (id.equals(localId)) {
                                indexController = i;
                                return indexController;
                            }
                        }
                    }
                } else if (ShadowManager.getInstance().getCloudControl()) {
                    for (int i = 0; i < deviceIds.size(); i++) {
                        String id = deviceIds.get(i);
                        // In cloud mode a device counts as reachable only if its stored
                        // DeviceShadow exists and reports connected.
                        DeviceShadow deviceShadow = Realm.getDefaultInstance().where(DeviceShadow.class).equalTo("clientId", id).findFirst();
                        if (deviceShadow != null && deviceShadow.realmGet$connected()) {
                            indexController = i;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return indexController;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The framework calls this PersistableBundle overload only for activities declared to persist
     * across reboots. Otherwise isActivityActive is not cleared here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        Log.d("MainActivity", "life_main onSaveInstanceState: ");
        isActivityActive = false;
        dismissLoading();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        Log.d("MainActivity", "life_main onRestoreInstanceState: ");
        isActivityActive = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("MainActivity", "life_main onStart: ");
    }

    @Override
    protected void onStop() {
        // Live updates from the service are switched off while the activity is not visible.
        super.onStop();
        isOnResume = false;
        Log.d("MainActivity", "life_main onStop: ");
        dismissLoading();
        if (mIService != null) {
            mIService.setUpdateEnable(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("MainActivity", "life_main onDestroy: ");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);

        isActivityActive = false;

        // clear all tasks
        if (this.myHandler != null) {
            this.myHandler.removeCallbacks(sendRunnable);
            this.myHandler.removeCallbacks(fedRunnable);
            this.myHandler.removeCallbacks(sendLogToCloudRunnable);
            this.myHandler.removeCallbacks(resendRunnable);
        }
        if (mCompositeDisposable != null) {
            mCompositeDisposable.clear();
            mCompositeDisposable = null;
        }
        NetworkManager.getInstance().destroy();
        // Listeners and completions are nulled so that callbacks arriving later find nothing to
        // call into this activity.
        mServiceConnection = null;
        mDeviceStateListener = null;
        mGroupsStateListener = null;
        mGetLatestFwCompletion = null;
        if (mDownloadG2FwTask != null) {
            mDownloadG2FwTask.cancel(false);
            mDownloadG2FwTask = null;
        }
        if (mDownloadG3FwTask != null) {
            mDownloadG3FwTask.cancel(false);
            mDownloadG3FwTask = null;
        }
        mUploadTaskCompletion = null;
        ShadowManager.getInstance().clearLocalMap();
    }

    // Recycler Image Adapter
    public class DeviceRecyclerAdapter extends RecyclerView.Adapter<DeviceRecyclerAdapter.ViewHolder> {


        List<ControllerObject> allObjects;

        int selectedIndex = -1;

        /**
         * The list is not copied. The caller must call a notify method after changing it.
         */
        public void setAllDevices(List<ControllerObject> list) {
            this.allObjects = list;
        }

        public void setSelectedIndex(int index) {
            this.selectedIndex = index;
            this.notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.device_item_layout, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        OnItemClickListener mItemClickListener;

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            // Views are recycled, so every image and background is cleared first. Otherwise a row
            // could keep the picture or border of whatever it showed before.
            viewHolder.deviceImage.setImageDrawable(null);
            viewHolder.deviceImage.setBackground(null);
            viewHolder.deviceOneImage.setImageDrawable(null);
            viewHolder.deviceOneImage.setBackground(null);
            viewHolder.deviceTwoImage.setImageDrawable(null);
            viewHolder.deviceTwoImage.setBackground(null);
            viewHolder.deviceThreeImage.setImageDrawable(null);
            viewHolder.deviceThreeImage.setBackground(null);
            viewHolder.deviceFourImage.setImageDrawable(null);
            viewHolder.deviceFourImage.setBackground(null);

            DisplayMetrics metrics = getResources().getDisplayMetrics();

            if (i == 0) {
                viewHolder.deviceImage.setPadding(2, 2, 2, 2);
                viewHolder.deviceImage.setImageDrawable(getResources().getDrawable(R.drawable.add_button));
                viewHolder.deviceName.setText("");
            } else {
                int actualIndex = i - 1;
                ControllerObject object = allObjects.get(actualIndex);
                if (object.getDevice() != null) {
                    DeviceObject deviceObject = object.getDevice();
                    GradientDrawable background = new GradientDrawable();
                    background.setColor(Color.BLACK);
                    // The corner radius is scaled by density (30 dp), but stroke widths and
                    // padding are raw pixels.
                    background.setCornerRadius(30.0f * metrics.density);


                    viewHolder.deviceName.setText(deviceObject.getDeviceName());
                    // An image cached on disk is used directly. Otherwise a download starts and
                    // fills this view when it completes.
                    if (!TextUtils.isEmpty(deviceObject.realmGet$objectKey())) {
                        File imageFile = BitmapUtils.getImageFile(deviceObject.realmGet$objectKey());
                        if (imageFile != null && imageFile.exists()) {
                            viewHolder.deviceImage.setImageDrawable(BitmapUtils.getRoundedBitmap(imageFile.getAbsolutePath()));
                        } else {
                            downloadImageForDevice(deviceObject, viewHolder.deviceImage);
                        }
                    }

                    if (i == selectedIndex) {
                        background.setStroke(3, 0xff6fcddd);
                        viewHolder.deviceName.setTextColor(Color.parseColor("#6fcddd"));
                    } else {
                        background.setStroke(3, Color.WHITE);
                        viewHolder.deviceName.setTextColor(Color.parseColor("#ffffff"));
                    }


                    viewHolder.deviceImage.setBackground(background);
                    viewHolder.deviceImage.setPadding(3, 3, 3, 3);
                } else { // group
                    GroupObject groupObject = object.getGroup();
                    GradientDrawable background = new GradientDrawable();
                    background.setColor(Color.TRANSPARENT);
                    background.setCornerRadius(30 * metrics.density);

                    viewHolder.deviceName.setText(groupObject.getGroupName());

                    int count = 0;
                    // Only the first four devices of a group get thumbnails. Further devices are
                    // counted but not shown.
                    for (DeviceObject deviceObject : groupObject.getDevices()) {
                        if (count == 0) {
                            updateIndividualImage(viewHolder.deviceOneImage, deviceObject);
                        } else if (count == 1) {
                            updateIndividualImage(viewHolder.deviceTwoImage, deviceObject);
                        } else if (count == 2) {
                            updateIndividualImage(viewHolder.deviceThreeImage, deviceObject);
                        } else if (count == 3) {
                            updateIndividualImage(viewHolder.deviceFourImage, deviceObject);
                        }
                        count++;
                    }
                    if (!TextUtils.isEmpty(groupObject.getObjectKey())) {
                        File imageFile = BitmapUtils.getImageFile(groupObject.getObjectKey());
                        if (imageFile != null && imageFile.exists()) {
                            viewHolder.deviceImage.setImageDrawable(BitmapUtils.getRoundedBitmap(imageFile.getAbsolutePath()));
                        } else {
                            downloadImageForGroup(groupObject, viewHolder.deviceImage);
                        }
                    }
                    // The white colour set here is then replaced by the selection branch below.
                    viewHolder.deviceName.setTextColor(Color.parseColor("#ffffff"));
                    if (i == selectedIndex) {
                        background.setStroke(3, 0xff6fcddd);
                        viewHolder.deviceName.setTextColor(Color.parseColor("#6fcddd"));
                    } else {
                        background.setStroke(3, Color.WHITE);
                        viewHolder.deviceName.setTextColor(Color.parseColor("#ffffff"));
                    }

                    viewHolder.deviceImage.setBackground(background);
                    viewHolder.deviceImage.setPadding(3, 3, 3, 3);
                }
            }
        }

        /**
         * Draws a small thumbnail for one device inside a group tile: black background, white 2 px
         * border, and a 10 dp corner radius.
         */
        public void updateIndividualImage(ImageView imageView, DeviceObject object) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.BLACK);
            background.setCornerRadius(10.0f * metrics.density);
            background.setStroke(2, Color.WHITE);
            imageView.setBackground(background);
            imageView.setPadding(2, 2, 2, 2);
            if (!TextUtils.isEmpty(object.realmGet$objectKey())) {
                File imageFile = BitmapUtils.getImageFile(object.realmGet$objectKey());
                if (imageFile != null && imageFile.exists()) {
                    imageView.setImageDrawable(BitmapUtils.getRoundedBitmap(imageFile.getAbsolutePath()));
                } else {
                    downloadImageForDevice(object, imageView);
                }
            }
        }

        /**
         * Nothing is requested unless both bucketKey and objectKey are present. The result is
         * dropped if the activity is finishing by the time the download completes.
         */
        public void downloadImageForGroup(GroupObject groupObject, final ImageView deviceImage) {

            if (groupObject != null && groupObject.getBucketKey() != null && groupObject.getObjectKey() != null) {
                NetworkCenter.downloadImageFromS3ForObject(groupObject, new NetworkCenter.DownloadImageCompletionHandler() {
                    @Override
                    public void onCompletion(boolean finished, String path) {
                        if (MainActivity.this.isFinishing()) {
                            return;
                        }
                        if (finished) {
                            deviceImage.setImageDrawable(BitmapUtils.getRoundedBitmap(path));
                        }
                    }
                });
            }
        }

        public void downloadImageForDevice(DeviceObject deviceObject, final ImageView deviceImage) {
            if (deviceObject != null && deviceObject.getBucketKey() != null && deviceObject.getObjectKey() != null) {
                NetworkCenter.downloadImageFromS3ForObject(deviceObject, new NetworkCenter.DownloadImageCompletionHandler() {
                    @Override
                    public void onCompletion(boolean finished, String path) {
                        if (MainActivity.this.isFinishing()) {
                            return;
                        }
                        if (finished) {
                            deviceImage.setImageDrawable(BitmapUtils.getRoundedBitmap(path));
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // One more than the list size, for the add button at position 0. allObjects must be
            // set before the adapter is attached.
            return allObjects.size() + 1;
        }

        public void SetOnItemClickListener(final MainActivity.OnItemClickListener mItemClickListener) {
            this.mItemClickListener = mItemClickListener;
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private ImageView deviceImage;
            private TextView deviceName;
            private ImageView deviceOneImage;
            private ImageView deviceTwoImage;
            private ImageView deviceThreeImage;
            private ImageView deviceFourImage;

            public ViewHolder(View itemView) {
                super(itemView);
                deviceImage = (ImageView) itemView.findViewById(R.id.device_item_imageview);
                deviceName = (TextView) itemView.findViewById(R.id.device_item_textview);

                deviceOneImage = (ImageView) itemView.findViewById(R.id.device_item_device_one_imageview);
                deviceTwoImage = (ImageView) itemView.findViewById(R.id.device_item_device_two_imageview);
                deviceThreeImage = (ImageView) itemView.findViewById(R.id.device_item_device_three_imageview);
                deviceFourImage = (ImageView) itemView.findViewById(R.id.device_item_device_four_imageview);

                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // The listener must be set before the first click. The position passed on still
                // includes the add-button slot.
                mItemClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    public interface ConnectingToGroupHandler {
        void didConnectToGroup(Boolean working, String controllerName);
    }

    public interface ConnectingToDeviceHandler {
        void didConnectToDevice(Boolean working, String controllerName);
    }

    public interface ShadowUpdatedHandler {
        void didGetShadowUpdate(Boolean working, String controllerName);
    }

}
