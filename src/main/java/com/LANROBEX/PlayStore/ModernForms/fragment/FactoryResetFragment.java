/*
 * Runs a device factory reset from a slide-to-confirm control. After a confirmation dialog, it
 * either asks the device on the local network to reset or falls back to a cloud decommission
 * request, then polls the device list until the device no longer appears. onCreate reads the
 * device record once from Realm as a detached copy, and every later step shares it. lambdaTries
 * counts poll rounds and foundHand schedules each round 10 seconds after the previous one. When
 * the device is gone the code broadcasts removal and shadow-change intents and pops two back-stack
 * entries; when it stays listed, a local-only device is deleted from Realm directly and any other
 * device gets a failure dialog.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.LANROBEX.PlayStore.ModernForms.MyApplication;
import com.LANROBEX.PlayStore.ModernForms.Objects.ControllerObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceShadow;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.ShadowManager;
import com.LANROBEX.PlayStore.ModernForms.SlideSwitch;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;
import com.LANROBEX.PlayStore.ModernForms.listener.OnSingleClickListener;
import com.LANROBEX.PlayStore.ModernForms.manager.NetworkManager;
import com.LANROBEX.PlayStore.ModernForms.manager.WacUserManager;
import com.LANROBEX.PlayStore.ModernForms.utils.MyToCloudLogManager;
import com.zentetec.light.common.BaseFragment;
import com.zentetec.light.common.utils.NetUtils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FactoryResetFragment extends BaseFragment {
    /**
     * Bundle keys under which newInstance stores the client id and the device IP; onCreate reads
     * them back.
     */
    private static final String CLIENTID_PARAMS = "mClientId";
    private static final String IP_PARAMS = "ipString";
    private String mClientId;
    private String mIpString;
    /**
     * Detached copy of the matching Realm record, taken in onCreate; it stays null when no record
     * has mClientId, and then neither reset path sends anything.
     */
    private DeviceObject mDeviceObject;
    private SlideSwitch mRemove_slide;
    /**
     * Set in onAttach and cleared in onDetach, so asynchronous callbacks test it before touching
     * the activity.
     */
    private MainActivity mMainActivity;
    /**
     * Handler bound to the looper of the thread that creates the fragment; it re-posts
     * searchDeviceRunnable for each poll round, and onDestroy removes any queued run.
     */
    private final Handler foundHand = new Handler();
    /**
     * True between onResume and onDestroyView; the success and failure paths show toasts and
     * dialogs and pop the back stack only while it is set.
     */
    private boolean isFragmentActive;

    private static final String TAG = "FactoryResetFragment";

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_factory_reset;
    }

    /**
     * Nothing is loaded lazily; the device record is already read in onCreate.
     */
    @Override
    protected void lazyFetchData() {

    }

    @Override
    protected void initViews() {

    }

    /*
     * Use this function to create a new instance of FactoryResetFragment.
     * */
    public static FactoryResetFragment newInstance(
            String mClientId, String ipString) {
        // Both values go into the arguments bundle so they survive fragment recreation; a null or
        // empty IP later forces the cloud path in didClickResetDevice, since TextUtils.isEmpty
        // treats null as empty.
        FactoryResetFragment fragment = new FactoryResetFragment();
        Bundle args = new Bundle();

        args.putString(CLIENTID_PARAMS, mClientId);
        args.putString(IP_PARAMS, ipString);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments both ids stay null and no device record is loaded.
        if (getArguments() != null) {
            mClientId = getArguments().getString(CLIENTID_PARAMS);
            mIpString = getArguments().getString(IP_PARAMS);

            // copyFromRealm makes a plain copy that remains readable after the Realm instance is
            // closed two lines below.
            Realm realm = Realm.getDefaultInstance();
            DeviceObject device = realm.where(DeviceObject.class).equalTo("clientId", mClientId).findFirst();
            if (device != null) {
                mDeviceObject = realm.copyFromRealm(device);
            }
            realm.close();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button backBtn = view.findViewById(R.id.reset_back_button);

        final ImageView stepOneAnimation;

        stepOneAnimation = view.findViewById(R.id.step_one_animation);

        // Slider
        mRemove_slide = view.findViewById(R.id.slide_switch_remove);

        // 100 dp converted to pixels for the hint animation; on a screen with density 2.0 this
        // gives 200 px.
        float pxValue = 100;
        int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pxValue, getResources().getDisplayMetrics()));

        // Slides the hint image from its place to px pixels right with no vertical motion, taking
        // 1.5 s per pass after a 0.5 s start offset and repeating without end.
        TranslateAnimation anim = new TranslateAnimation(0f, px, 0f, 0f);
        anim.setDuration(1500L);
        anim.setStartOffset(500L);
        anim.setRepeatCount(Animation.INFINITE);
        stepOneAnimation.startAnimation(anim);

        // Moving the slider opens the confirmation dialog through mOnStateChangedListener.
        mRemove_slide.setOnStateChangedListener(mOnStateChangedListener);

        backBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // After detach mMainActivity is null, so a late click does nothing.
                if (mMainActivity != null) {
                    mMainActivity.onBackPressed();
                }
            }
        });
    }

    /**
     * The state argument is ignored; both dialog buttons first move the knob back to off, so a
     * confirmed or cancelled reset leaves the switch off before anything else runs.
     */
    private SlideSwitch.OnStateChangedListener mOnStateChangedListener = new SlideSwitch.OnStateChangedListener() {
        public void onStateChanged(boolean state) {
            if (mMainActivity != null) {
                showMsgDialog("", getString(R.string.are_you_sure),
                        (dialog, which) -> {
                            restoreSlidePosition();
                            if (mMainActivity != null) {
                                didClickResetDevice();
                            }
                        }, (dialog, which) -> {
                            restoreSlidePosition();
                            dialog.dismiss();
                        });
            }
        }
    };

    /**
     * Puts the knob at one sixth of the switch's measured width and marks it off; a switch 300 px
     * wide gets curX 50. postInvalidate requests a redraw.
     */
    private void restoreSlidePosition() {
        float width = mRemove_slide.getMeasuredWidth() / 6.0f;
        mRemove_slide.setCurX(width);
        mRemove_slide.setOn(false);
        mRemove_slide.postInvalidate();
    }

    /**
     * Poll rounds in the current reset attempt; set to 0 on each attempt and raised once per
     * rescheduled search.
     */
    private int lambdaTries = 0;

    /**
     * Picks the reset path. With no network it only shows a toast. With local control on and a
     * known IP, it sends factoryReset straight to the device and, without waiting, a decommission
     * update to the cloud shadow. Otherwise it asks the user before using the cloud-only reset.
     */
    public void didClickResetDevice() {
        lambdaTries = 0;
        if (!NetUtils.isNetworkAvailable()) {
            Toast.makeText(getActivity(), "Please check whether the network is connected or not.", Toast.LENGTH_SHORT).show();
        } else {
            if (ShadowManager.getInstance().getLocalControl() && !TextUtils.isEmpty(mIpString)) {
                if (mDeviceObject != null) {
                    JSONObject accessParams = new JSONObject();
                    JSONObject params = new JSONObject();

                    try {
                        accessParams.put("decommission", true);
                        params.put("factoryReset", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (mMainActivity != null) {
                        mMainActivity.showLoading(getString(R.string.remove_device),
                                getString(R.string.loading_restore_state), false);
                    }
                    // A local reply switches the loading text and starts polling; a local error
                    // retries through resetDeviceByCloud, which sends a decommission with owner
                    // and client id.
                    NetworkManager.getInstance().setDataToDevice(params, mIpString,
                            response -> {

                                Log.d(TAG, "reset local onResponse: " + response.toString());
                                if (mMainActivity != null && isAdded()) {
                                    mMainActivity.showLoading(getString(R.string.remove_device),
                                            getString(R.string.loading_restore_factory), false);
                                }
                                startFactoryRestartSearch();
                            },
                            error -> {
                                Log.d(TAG, "reset local onErrorResponse: " + error.getMessage());
                                resetDeviceByCloud();
                            });

                    // use cloud to reset device
                    if (mDeviceObject != null) {
                        // Sent right after the local request; both callbacks are empty, so its
                        // outcome is only seen through polling.
                        NetworkManager.getInstance().updateShadowCloud(mDeviceObject.realmGet$clientId(),
                                mDeviceObject.getDeviceName(), accessParams,
                                response -> { },
                                error -> { });
                    }
                }

            } else {

                // Local control is off or no IP is known: the cloud reset runs only after the user
                // confirms, and cancel just closes the dialog.
                if (mDeviceObject != null) {
                    Log.d("FactoryReset", "didClickResetDevice: owner=" + WacUserManager.getInstance().getEmail()
                            + ",mClientId=" + mDeviceObject.getClientId());
                    showMsgDialog(getString(R.string.alter_dialog_title), getString(R.string.reset_msg_device_not_locally),
                            (dialog, which) -> {
                                resetDeviceByCloud();
                            }, (dialog, which) -> {
                                dialog.dismiss();
                            });
                }
            }
        }
    }

    /**
     * Sends a cloud shadow update that carries decommission, the signed-in user's email and the
     * device's client id. Success starts polling just as the local path does; failure hides the
     * loading view and shows a toast, with no polling.
     */
    private void resetDeviceByCloud() {
        if (mDeviceObject != null) {
            final JSONObject accessParams = new JSONObject();

            try {
                accessParams.put("decommission", true);
                accessParams.put("owner", WacUserManager.getInstance().getEmail());
                accessParams.put("clientId", mDeviceObject.getClientId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (mMainActivity != null) {
                mMainActivity.showLoading(getString(R.string.remove_device),
                        getString(R.string.loading_restore_state), false);
            }
            NetworkManager.getInstance().updateShadowCloud(mDeviceObject.realmGet$clientId(),
                    mDeviceObject.getDeviceName(), accessParams,
                    response -> {
                        // isAdded guards getString, which needs the fragment attached to a
                        // context.
                        if (mMainActivity != null && isAdded()) {
                            mMainActivity.showLoading(getString(R.string.remove_device),
                                    getString(R.string.loading_restore_factory), false);
                        }
                        startFactoryRestartSearch();
                    }, error -> {

                        Log.d(TAG, "resetDeviceByCloud: error=" + error);
                        if (mMainActivity != null) {
                            mMainActivity.dismissLoading();
                            Toast.makeText(mMainActivity, "The Remove Device process didn't work.", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        isFragmentActive = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        isFragmentActive = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mOnStateChangedListener = null;
        // Drops any queued search so that no new poll round starts after destruction.
        foundHand.removeCallbacks(searchDeviceRunnable);
    }

    /*
     * ===================================================================
     * To find a Factory Reset Device
     * ===================================================================
     * */

    Runnable searchDeviceRunnable = new Runnable() {
        @Override
        public void run() {
            // One poll round, posted through foundHand ten seconds after the previous one.
            startFactoryRestartSearch();
        }
    };

    /**
     * Refreshes the device list over the network and then decides from Realm whether the device is
     * gone. The callback's argument is not used; instead the DeviceObject table is scanned for a
     * case-insensitive client-id match with mDeviceObject, and that device's ControllerObject is
     * copied out.
     */
    private void startFactoryRestartSearch() {
        NetworkManager.getInstance().getDevices((devive) -> {
            // Once the fragment is detached the result is ignored and polling stops.
            if (mDeviceObject != null && isAdded()) {
                boolean deviceFounded = false;
                ControllerObject controllerObject = null;
                // The Realm instance lives only inside this callback; copyFromRealm keeps
                // controllerObject readable after realm.close().
                Realm realm = Realm.getDefaultInstance();
                RealmResults<DeviceObject> devices = realm.where(DeviceObject.class).findAll();
                if (devices != null) {
                    List<DeviceObject> deviceList = realm.copyFromRealm(devices);
                    if (deviceList != null) {
                        for (DeviceObject device : deviceList) {
                            if (device == null) continue;
                            // An empty own client id matches nothing, so it counts as removed.
                            if (mDeviceObject != null && !TextUtils.isEmpty(mDeviceObject.getClientId())
                                    && mDeviceObject.getClientId().equalsIgnoreCase(device.realmGet$clientId())) {
                                deviceFounded = true;

                                Log.d(TAG, " The Device was found in the cloud -_-");

                                controllerObject = realm.where(ControllerObject.class)
                                        .equalTo("id", device.realmGet$clientId()).findFirst();
                                if (controllerObject != null) {
                                    controllerObject = realm.copyFromRealm(controllerObject);
                                }
                            }
                        }
                    }
                }
                realm.close();
                // Device no longer listed: the reset is taken as done, mClientId is cleared and
                // success is reported.
                if (!deviceFounded) {
                    if (mMainActivity != null && isAdded()) {
                        mMainActivity.dismissLoading();
                    }
                    mClientId = null;
                    deviceWasRemovedSuccessfully();
                } else {
                    // Still listed and fewer than 12 rounds done: another search is scheduled 10 s
                    // later. With the first search at tries 0, giving up happens after 12 more
                    // searches, about 120 s.
                    if (lambdaTries < 12) {
                        if (controllerObject != null) {
                            // On the second search (lambdaTries 1) a local-only device stops
                            // polling early and goes to deviceIsStillInCloud, which deletes it
                            // locally.
                            if (lambdaTries == 1 && controllerObject.getIsLocalDevice()) {
                                Log.d(TAG, "onCompletion:is a LocalDevice to be removed");
                                mMainActivity.dismissLoading();
                                deviceIsStillInCloud();
                                return;
                            }
                        }
                        lambdaTries++;
                        // Removing before posting keeps at most one queued search.
                        foundHand.removeCallbacks(searchDeviceRunnable);
                        foundHand.postDelayed(searchDeviceRunnable, 10000);
                    } else {
                        // Still listed after 12 rounds, so the failure path runs.
                        if (mMainActivity != null && isAdded()) {
                            mMainActivity.dismissLoading();
                        }
                        deviceIsStillInCloud();
                    }
                }
            }
        }, (e) -> {
            // If the list fetch fails, the same Realm lookup decides: a local-only device is
            // deleted locally through deviceIsStillInCloud; in any other case the loading view is
            // hidden and polling ends with no message.
            Log.d(TAG, "startFactoryRestartSearch: " + e.getMessage());
            boolean bLocalDevice = false;
            if (mDeviceObject != null && isAdded()) {
                ControllerObject controllerObject = null;
                Realm realm = Realm.getDefaultInstance();
                RealmResults<DeviceObject> devices = realm.where(DeviceObject.class).findAll();
                if (devices != null) {
                    List<DeviceObject> deviceList = realm.copyFromRealm(devices);
                    if (deviceList != null) {
                        for (DeviceObject device : deviceList) {
                            if (device == null) continue;
                            if (mDeviceObject != null && !TextUtils.isEmpty(mDeviceObject.getClientId()) && mDeviceObject.getClientId().equalsIgnoreCase(device.realmGet$clientId())) {
                                controllerObject = realm.where(ControllerObject.class).equalTo("id", device.realmGet$clientId()).findFirst();
                                if (controllerObject != null) {
                                    controllerObject = realm.copyFromRealm(controllerObject);
                                }
                            }
                        }
                    }
                }
                realm.close();
                if (controllerObject != null) {
                    if (controllerObject.getIsLocalDevice()) {
                        Log.d(TAG, "network error onCompletion:is a Local only Device to be removed");
                        bLocalDevice = true;
                        mMainActivity.dismissLoading();
                        deviceIsStillInCloud();
                    }
                }
            }
            // bLocalDevice avoids a second dismissLoading after the local-only branch has already
            // hidden it.
            if (!bLocalDevice) {
                if (mMainActivity != null && isAdded()) {
                    mMainActivity.dismissLoading();
                }
            }
        });
    }

    /**
     * Logs the result for upload and sends two local broadcasts so listeners refresh device and
     * shadow data; the broadcasts are sent even when the view is gone.
     */
    private void deviceWasRemovedSuccessfully() {
        MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "factoryResetResult",
                "The device was removed successfully!");

        Intent intent = new Intent("com.LANROBEX.PlayStore.ModernForms.DeviceWasRemoved");
        LocalBroadcastManager.getInstance(MyApplication.getContext()).sendBroadcast(intent);

        // Notify that the shadow data has changed
        Intent cIntent = new Intent("com.LANROBEX.PlayStore.ModernForms.TheShadowHasBeenUpdated");
        LocalBroadcastManager.getInstance(MyApplication.getContext()).sendBroadcast(cIntent);

        // Pops two back-stack entries, but only while the view exists and an activity is attached.
        if (mMainActivity != null && isFragmentActive) {
            Toast.makeText(mMainActivity, "The device was removed successfully!", Toast.LENGTH_LONG).show();
            mMainActivity.getSupportFragmentManager().popBackStack();
            mMainActivity.getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Handles a device that is still listed or whose list could not be fetched. It looks up the
     * ControllerObject by client id. A controller marked local-only has its controller, device and
     * shadow records deleted in one transaction, followed by the same broadcasts and navigation as
     * a success. A controller that is not local-only, or a missing controller, leads to a logged
     * failure and a dialog.
     */
    private void deviceIsStillInCloud() {
        String clientID = "";
        Realm realm = Realm.getDefaultInstance();
        if (mDeviceObject != null && !TextUtils.isEmpty(mDeviceObject.getClientId())) {
            clientID = mDeviceObject.getClientId();
        }
        ControllerObject controllerObject = realm.where(ControllerObject.class)
                .equalTo("id", clientID).findFirst();
        if (controllerObject != null) {
            // The checks join a transaction already open instead of starting a nested one, which
            // Realm rejects; either way it is committed before the deletions.
            if (!realm.isInTransaction()) {
                realm.beginTransaction();
            }
            boolean isLocal = controllerObject.getIsLocalDevice();
            if (realm.isInTransaction()) {
                realm.commitTransaction();
            }

            if (isLocal) {
                Log.d(TAG, "deviceIsStillInCloud: is a local only device");
                // A local-only device is deleted from the phone
                if (!realm.isInTransaction()) {
                    realm.beginTransaction();
                }
                controllerObject.deleteFromRealm();
                // Device and shadow records are matched by clientId and skipped when absent.
                DeviceObject deviceObject = realm.where(DeviceObject.class).equalTo("clientId", clientID).findFirst();
                if (deviceObject != null) {
                    deviceObject.deleteFromRealm();
                }
                DeviceShadow deviceShadow = realm.where(DeviceShadow.class).equalTo("clientId", clientID).findFirst();
                if (deviceShadow != null) {
                    deviceShadow.deleteFromRealm();
                }

                if (realm.isInTransaction()) {
                    realm.commitTransaction();
                }

                MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "factoryResetResult",
                        "Local device was removed successfully!");

                Intent intent = new Intent("com.LANROBEX.PlayStore.ModernForms.DeviceWasRemoved");
                LocalBroadcastManager.getInstance(MyApplication.getContext()).sendBroadcast(intent);

                // Notify that the shadow data has changed
                Intent cIntent = new Intent("com.LANROBEX.PlayStore.ModernForms.TheShadowHasBeenUpdated");
                LocalBroadcastManager.getInstance(MyApplication.getContext()).sendBroadcast(cIntent);

                if (mMainActivity != null && isFragmentActive) {
                    Toast.makeText(mMainActivity, "Local device was removed successfully!", Toast.LENGTH_LONG).show();
                    mMainActivity.getSupportFragmentManager().popBackStack();
                    mMainActivity.getSupportFragmentManager().popBackStack();
                }
            } else {
                Log.d("FactoryReset", "deviceIsStillInCloud 11: ");

                MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "factoryResetResult",
                        "The Remove Device process didn't work.");

                // The failure dialog appears only while the view exists; its button just dismisses
                // it.
                if (mMainActivity != null && isFragmentActive) {
                    showMsgDialog(getResources().getString(R.string.alter_dialog_title), getString(R.string.msg_device_reset_dont_work),
                            (dialog, which) -> {
                                dialog.dismiss();
                            }, null);
                }
            }
        } else {
            Log.d("FactoryReset", "deviceIsStillInCloud 22: ");
            MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "factoryResetResult",
                    "The Remove Device process didn't work.");

            if (mMainActivity != null && isFragmentActive) {
                showMsgDialog(getResources().getString(R.string.alter_dialog_title), getString(R.string.msg_device_reset_dont_work),
                        (dialog, which) -> {
                            dialog.dismiss();
                        }, null);
            }
        }
        // Closes the instance opened at the top; no managed object is used after this point.
        realm.close();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is cast to MainActivity, so attaching to any other activity type throws
        // ClassCastException.
        mMainActivity = (MainActivity) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so callbacks arriving after detach skip their activity calls.
        this.mMainActivity = null;
    }
}
