/*
 * Hosts two tabs for adding and removing remotes and, when opened, runs an RF pairing cycle
 * against the device at the IP passed in the intent. The cycle first switches pairing off, waits,
 * switches it on, then polls every few seconds until it gets a result or a long deadline ends it.
 * Polling has two modes: for UVC or G3 devices the number of remotes is compared with a baseline
 * read at startup, and for other devices the device shadow is queried for the pairing flag. Every
 * timer is a runnable on one main-thread Handler, so stopHandlers cancels all pending steps at
 * once. A result shows a dialog and closes the page, and leaving the page sends pairing off again.
 */
package com.LANROBEX.PlayStore.ModernForms.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import androidx.fragment.app.FragmentTransaction;

import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.bean.RemoteCtrlBean;
import com.LANROBEX.PlayStore.ModernForms.fragment.AddRemoteFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.RemoveRemoteFragment;
import com.LANROBEX.PlayStore.ModernForms.manager.NetworkManager;
import com.LANROBEX.PlayStore.ModernForms.utils.AppUtils;
import com.LANROBEX.PlayStore.ModernForms.utils.MyLogUtil;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.tabs.TabLayout;
import com.zentetec.light.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName EditRemoteActivity
 * @Description 遥控器管理的Activity
 */

public class EditRemoteActivity extends BaseActivity {
    /**
     * Tags under which the two tab fragments are added to the container.
     */
    public static final String TAG_ADD_REMOTE = "AddRemoteFragment";
    public static final String TAG_REMOVE_REMOTE = "RemoveRemoteFragment";
    /**
     * Created lazily by showFragment the first time their tab is shown, then kept and only shown
     * or hidden.
     */
    private AddRemoteFragment mAddRemoteFragment;
    private RemoveRemoteFragment mRemoveRemoteFragment;
    /**
     * Delays in milliseconds: 3000 between polls and retries, 250000 before a pairing cycle is
     * abandoned, and 4000 from an acknowledged off to sending on.
     */
    private static final int intervalCheck = 1000 * 3;
    private static final int intervalEnd = 1000 * 250;
    private static final int intervalStart = 1000 * 4;
    /**
     * Both lists hold RemoteCtrlBean entries parsed from the remoteTable reply, and only their
     * sizes are compared. mInitRfList is the baseline read at startup and mDynamicRfList holds the
     * latest poll, so 2 at startup and 3 now means a remote was added.
     */
    private List mInitRfList = new ArrayList();
    private List mDynamicRfList = new ArrayList();
    /**
     * Device address from the intent. Each request method except sendOffOndestroy does nothing
     * when it is null or empty, so without it no pairing cycle starts.
     */
    private String mIpString;
    private boolean misUVC; //是否是UVC
    private boolean misG3;
    /**
     * Bound to the main looper, so every scheduled step and every dialog it leads to runs on the
     * UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Second step of the cycle. It is posted 4 s after the device acknowledges off, and posted
     * again when sending on fails.
     */
    private Runnable runnableStartRFPairing = new Runnable() {
        @Override
        public void run() {
            sendRFPairingCommandOn();
        }
    };
    /**
     * Posted with the 250 s deadline once on is acknowledged; when it fires it cancels all pending
     * steps.
     */
    private Runnable runnableEndRFPairing = new Runnable() {
        @Override
        public void run() {
            rfPairingModeFailed();
        }
    };
    /**
     * Single polling step shared by both modes. Every path that polls again reposts this same
     * object, so one removeCallbacks in stopHandlers clears any pending poll.
     */
    private Runnable runnableCheckRFPairing = new Runnable() {
        @Override
        public void run() {
            // A reply that arrives after onDestroy may still post this check; it then ends here.
            if (EditRemoteActivity.this.isDestroyed()) {
                return;
            }
            // UVC and G3 devices are checked by counting remotes against the baseline, other
            // devices by reading the pairing flag from the shadow.
            if (misG3 || misUVC) {
                checkRFPairingStatusByRfList();
            } else {
                checkRFPairingStatusByShadow();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_remote);
        if (getIntent() != null) {
            mIpString = getIntent().getStringExtra("arg_param_ip");
            misUVC = getIntent().getBooleanExtra("arg_param_isuvc", false);
            misG3 = getIntent().getBooleanExtra("arg_param_isG3", false);
            MyLogUtil.d("mIpString =" + mIpString + ",misUVC = " + misUVC + ",misG3 =" + misG3);
        }
        TabLayout tabs = (TabLayout) findViewById(R.id.edit_remote_tabs);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showFragment(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                showFragment(tab.getPosition());
            }
        });
        // TabLayout may report this as a new selection or as a reselection of its already selected
        // first tab. Both listener paths call showFragment(0), so the Add tab is shown at startup
        // either way.
        tabs.getTabAt(0).select();

        if (AppUtils.isTablet()) {
            ImageView iv_edit_remote_logo = (ImageView) findViewById(R.id.iv_edit_remote_logo);
            AppUtils.setIvLogoForTablet(iv_edit_remote_logo);
        }
        initData();
    }

    /**
     * Adds a tab's fragment on first use and afterwards only shows it and hides the other, so each
     * fragment keeps its state across tab switches. Positions other than 0 and 1 commit an empty
     * transaction.
     */
    private void showFragment(int postion) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        switch (postion) {
            case 0:
                if (mAddRemoteFragment == null) {
                    transaction.add(R.id.edit_remote_layout_container, mAddRemoteFragment = AddRemoteFragment.newInstance(misUVC), TAG_ADD_REMOTE);
                }
                transaction.show(mAddRemoteFragment);
                if (mRemoveRemoteFragment != null) {
                    transaction.hide(mRemoveRemoteFragment);
                }
                break;
            case 1:
                if (mRemoveRemoteFragment == null) {
                    transaction.add(R.id.edit_remote_layout_container, mRemoveRemoteFragment = RemoveRemoteFragment.newInstance(mIpString, misUVC), TAG_REMOVE_REMOTE);
                }
                transaction.show(mRemoveRemoteFragment);
                if (mAddRemoteFragment != null) {
                    transaction.hide(mAddRemoteFragment);
                }
                break;
        }
        transaction.commit();
    }


    /**
     * The baseline request is sent before pairing starts, giving later UVC and G3 polls a count to
     * compare with. The off request that follows starts the cycle for every device type.
     */
    private void initData() {
        //先获取控制器的条目
        if (misUVC || misG3) {
            getInitRemoteList();
        }

        sendRFPairingCommandOff();
    }

    /**
     * 发送false
     */
    private void sendRFPairingCommandOff() {
        // Opens the cycle: an acknowledged off schedules runnableStartRFPairing 4 s later. Nothing
        // is sent when mIpString is empty.
        JSONObject object = new JSONObject();
        try {
            object.put("rfPairModeActive", false);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        if (!TextUtils.isEmpty(mIpString)) {
            NetworkManager.getInstance().setDataToDevice(object, mIpString, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    MyLogUtil.d("sendRFPairingCommandOff Response: " + response);
                    try {
                        // Only a non-null reply moves on to "on". A null reply resends "off" at
                        // once and an error resends it after a delay, with no limit on retries.
                        if (EditRemoteActivity.this.isDestroyed()) {
                            return;
                        }
                        if (response != null) {
                            mHandler.postDelayed(runnableStartRFPairing, intervalStart);
                        } else {
                            sendRFPairingCommandOff();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (!EditRemoteActivity.this.isDestroyed()) {
                        mHandler.postDelayed(EditRemoteActivity.this::sendRFPairingCommandOff, intervalCheck);
                    }
                }
            });
        }
    }

    /**
     * 发送true
     */
    private void sendRFPairingCommandOn() {
        // When the device acknowledges on, two timers start together: the first poll 3 s later and
        // the 250 s deadline. Whichever outcome comes first calls stopHandlers, which also cancels
        // the other timer.
        JSONObject object = new JSONObject();
        try {
            object.put("rfPairModeActive", true);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        if (!TextUtils.isEmpty(mIpString)) {
            NetworkManager.getInstance().setDataToDevice(object, mIpString, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    MyLogUtil.d("sendRFPairingCommandOn Response: " + response);
                    try {
                        mHandler.postDelayed(runnableEndRFPairing, intervalEnd);
                        mHandler.postDelayed(runnableCheckRFPairing, intervalCheck);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed "on" is resent after a delay, repeatedly, until the device answers
                    // or the page is destroyed.
                    if (!EditRemoteActivity.this.isDestroyed()) {
                        mHandler.postDelayed(runnableStartRFPairing, intervalCheck);
                    }
                }
            });
        }
    }

    /**
     * 获取初始时，remote的个数
     */
    private void getInitRemoteList() {
        // Requests the remote table and stores the parsed remotes as the baseline in mInitRfList.
        // Only desiredObject is sent and no error listener is passed, so the baseline stays empty
        // unless a reply with numRemotes is parsed.
        JSONObject object = new JSONObject();
        JSONObject desiredObject = new JSONObject();
        try {
            object.put("remoteTable", 1);
            desiredObject.put("remoteTable", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(mIpString)) {
            NetworkManager.getInstance().setDataToDevice(desiredObject, mIpString, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response == null) return;
                    String responseShadow = response.toString();
                    JSONObject jsonObject = response;

                    MyLogUtil.d("remote onResponse: shadow=" + responseShadow);

                    try {
                        if (!EditRemoteActivity.this.isFinishing()) {

                            if (!jsonObject.has("numRemotes")) {
                                return;
                            }

                            // numRemotes sets the loop count, and the mac and firmwareVersion
                            // arrays are indexed by the same i; for example, numRemotes 2 reads
                            // mac[0] and mac[1]. A non-numeric count reads as 0 and adds nothing.
                            // An array shorter than the count throws JSONException at get(i),
                            // which ends the parse and keeps only the earlier entries. A missing
                            // or empty array leaves that field unset.
                            int numRemotes = jsonObject.optInt("numRemotes");
                            mInitRfList.clear();

                            for (int i = 0; i < numRemotes; i++) {
                                RemoteCtrlBean remoteBean = new RemoteCtrlBean();

                                if (jsonObject.has("mac")) {
                                    JSONArray jArrayMac = jsonObject.optJSONArray("mac");
                                    if (jArrayMac.length() > 0) {
                                        String mac = (String) jArrayMac.get(i);
                                        Log.d("remote mac", "onCompletion: " + i + ".mac=" + mac);
                                        remoteBean.setMac(mac);
                                    }
                                }
                                if (jsonObject.has("firmwareVersion")) {
                                    JSONArray jArrayFirmwareVersion = jsonObject.optJSONArray("firmwareVersion");

                                    if (jArrayFirmwareVersion.length() > 0) {
                                        String version = (String) jArrayFirmwareVersion.get(i);
                                        remoteBean.setFirmwareVersion(version);
                                    }
                                }
                                mInitRfList.add(remoteBean);
                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, null);
        }

    }

    /**
     * 获取当前所配对的遥控器的字段
     */
    private void getDynamicRemoteList() {
        // Sends the same request and parses the reply the same way as getInitRemoteList, but into
        // mDynamicRfList, then compares the sizes to decide the outcome. A null reply, a reply
        // without numRemotes, an error or equal counts each schedule another poll in 3 s.
        JSONObject object = new JSONObject();
        JSONObject desiredObject = new JSONObject();
        try {
            object.put("remoteTable", 1);
            desiredObject.put("remoteTable", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(mIpString)) {
            NetworkManager.getInstance().setDataToDevice(desiredObject, mIpString, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    if (response == null) {
                        mHandler.postDelayed(runnableCheckRFPairing, intervalCheck);
                        return;
                    }

                    String responseShadow = response.toString();
                    JSONObject jsonObject = response;

                    MyLogUtil.d("remote onResponse: shadow=" + responseShadow);

                    try {
                        // While the activity is finishing nothing is reposted, so polling stops
                        // here.
                        if (!EditRemoteActivity.this.isFinishing()) {

                            if (!jsonObject.has("numRemotes")) {
                                mHandler.postDelayed(runnableCheckRFPairing, intervalCheck);
                                return;
                            }

                            int numRemotes = jsonObject.optInt("numRemotes");
                            mDynamicRfList.clear();

                            for (int i = 0; i < numRemotes; i++) {
                                RemoteCtrlBean remoteBean = new RemoteCtrlBean();

                                if (jsonObject.has("mac")) {
                                    JSONArray jArrayMac = jsonObject.optJSONArray("mac");
                                    if (jArrayMac.length() > 0) {
                                        String mac = (String) jArrayMac.get(i);
                                        Log.d("remote mac", "onCompletion: " + i + ".mac=" + mac);
                                        remoteBean.setMac(mac);
                                    }
                                }
                                if (jsonObject.has("firmwareVersion")) {
                                    JSONArray jArrayFirmwareVersion = jsonObject.optJSONArray("firmwareVersion");

                                    if (jArrayFirmwareVersion.length() > 0) {
                                        String version = (String) jArrayFirmwareVersion.get(i);
                                        remoteBean.setFirmwareVersion(version);
                                    }
                                }
                                mDynamicRfList.add(remoteBean);
                            }

                            // More remotes than the baseline means one was paired, and fewer means
                            // one was removed. With a baseline of 2, a count of 3 calls
                            // rfPairingModeSuccess, 1 calls rfUnPairSuccess and 2 keeps polling.
                            // Until getInitRemoteList's reply is parsed the baseline is empty, so
                            // any non-zero count then reads as more.
                            if (mDynamicRfList.size() > mInitRfList.size()) {
                                rfPairingModeSuccess();
                            } else if (mDynamicRfList.size() < mInitRfList.size()) {
                                rfUnPairSuccess();
                            } else {
                                mHandler.postDelayed(runnableCheckRFPairing, intervalCheck);
                            }

                        }

                    } catch (JSONException e) {
                        // A JSONException during parsing schedules no further poll, which leaves
                        // only the pending 250 s deadline.
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mHandler.postDelayed(runnableCheckRFPairing, intervalCheck);
                }
            });
        }

    }

    /**
     * For UVC and G3 devices one poll is one remote-table request; the comparison and any repost
     * happen in its reply.
     */
    private void checkRFPairingStatusByRfList() {
        getDynamicRemoteList();
    }

    /**
     * Asks the device for its dynamic shadow data and reads rfPairModeActive from the reply; false
     * means the device has left pairing mode, which is taken as success. A missing flag defaults
     * to true, so such a reply keeps polling, as do null replies, errors and exceptions.
     */
    private void checkRFPairingStatusByShadow() {
        JSONObject object = new JSONObject();
        LogUtil.d("start checkRFPairingStatus");
        try {
            object.put("queryDynamicShadowData", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(mIpString)) {
            NetworkManager.getInstance().setDataToDevice(object, mIpString, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (response != null) {
                            MyLogUtil.d("Checking  RFPairing shadow response: " + response);
                            boolean rfPairModeActive = response.optBoolean("rfPairModeActive", true);
                            if (!rfPairModeActive) {
                                rfPairingModeSuccess();
                            } else {
                                mHandler.postDelayed(runnableCheckRFPairing, intervalCheck);
                            }
                        } else {
                            mHandler.postDelayed(runnableCheckRFPairing, intervalCheck);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.postDelayed(runnableCheckRFPairing, intervalCheck);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mHandler.postDelayed(runnableCheckRFPairing, intervalCheck);
                }
            });
        }
    }

    /**
     * Reached when the remote count drops below the baseline. Timers are cancelled before the
     * dialog so no queued poll fires while it is open, and confirming the dialog closes the page.
     */
    private void rfUnPairSuccess() {
        stopHandlers();
        if (!isFinishing()) {
            showMsgDialog(getString(R.string.alert), getString(R.string.msg_remote_remove), (dialog, which) -> {
                dialog.dismiss();
                finish();
            }, null);
        }
    }


    /**
     * 配对成功，提示后关闭页面
     */
    private void rfPairingModeSuccess() {
        // Reached from the count comparison and also from the shadow check when the device reports
        // pairing off.
        stopHandlers();
        if (!isFinishing()) {
            showMsgDialog(getString(R.string.alert), getString(R.string.new_control_added), (dialog, which) -> {
                dialog.dismiss();
                finish();
            }, null);
        }
    }


    /**
     * 操作过时会失败
     */
    private void rfPairingModeFailed() {
        // When the 250 s deadline fires, the pending steps are cancelled, no message is shown and
        // the page stays open.
        stopHandlers();
    }

    /**
     * 停止所有配对相关的定时任务
     */
    private void stopHandlers() {
        // Each runnable is a single field instance, so removing it by reference cancels every
        // pending posting of it.
        mHandler.removeCallbacks(runnableStartRFPairing);
        mHandler.removeCallbacks(runnableEndRFPairing);
        mHandler.removeCallbacks(runnableCheckRFPairing);
    }

    @Override
    protected void onDestroy() {
        // Timers are cancelled before off is sent, so a queued start step cannot switch pairing
        // back on after the off.
        super.onDestroy();
        stopHandlers();
        sendOffOndestroy();
        mInitRfList.clear();
        mDynamicRfList.clear();
    }

    private void sendOffOndestroy() {
        // Sent without waiting for a result: both listeners are null, so any reply is ignored.
        JSONObject object = new JSONObject();
        try {
            object.put("rfPairModeActive", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NetworkManager.getInstance().setDataToDevice(object, mIpString, null, null);
    }
}
