/*
 * Decides whether a light, or a group of lights, can be driven over the local network, through the
 * cloud, or both, and then sends shadow updates the matching way. A single-device check resets
 * both flags and starts two async checks at once. One is an mDNS discovery of "_easylink._tcp."
 * services, matched on the last six characters of the service name; the other is a cloud shadow
 * query whose reported local IP can also be probed. A group check first rebuilds the shared
 * collections (IP to clientId map, pending id list, pending suffix list), then runs the same two
 * paths. Cloud replies are gathered before their IPs are probed. Both discovery paths share one
 * subscription field and the static multicast lock in MainActivity, so starting one cancels any
 * discovery still running.
 */
package com.LANROBEX.PlayStore.ModernForms;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;
import com.LANROBEX.PlayStore.ModernForms.manager.NetworkManager;
import com.LANROBEX.PlayStore.ModernForms.utils.MyToCloudLogManager;
import com.google.gson.Gson;

import it.ennova.zerxconf.ZeRXconf;
import it.ennova.zerxconf.model.NetworkServiceDiscoveryInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;
import rx.functions.Action1;

//实现局域网或者云端控制灯的操作类

//1.检查局域网或者云端是否有提供指定clientId的控制服务
//2.通过检查结果来决定局域网或者云端的控制
public class ShadowManager {

    private static final String TAG = "ShadowManager";
    /**
     * Volatile, so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile ShadowManager INSTANCE ;

    //是否可以局域网控制
    private volatile boolean localControl = false;

    //是否可以云端控制
    private volatile boolean cloudControl = false;

    //局域网IP与clientId的对应关系
    private ConcurrentHashMap<String,String> allIpsClientIds;

    /**
     * Group clientIds not yet reached locally: a successful local probe removes its id.
     * updateDeviceShadowOfGroup sends whatever is left through the cloud group call. Null until
     * checkGroup first runs.
     */
    private Vector<String> vClientIds;

    /**
     * Six-character suffixes still awaited from group discovery; a suffix is removed once its
     * device answers a local probe, and an empty list means every expected device was found.
     */
    private ArrayList<String> modList;

    //监听控制方式
    public interface OnCheckedStateListener {
       /**
        * Called asynchronously from network and discovery callbacks, possibly more than once per
        * check (group discovery reports true for each matched device).
        */
       void onLocalState(boolean isLocalControl);
       void onCloudState(boolean isCloudControl);
    }

    /**
     * Double-checked locking: the unsynchronized null test avoids locking once the instance
     * exists, and the second test inside the lock stops two threads that both saw null from each
     * creating one.
     */
    public static ShadowManager getInstance(){
        if(INSTANCE == null) {
            synchronized (ShadowManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ShadowManager();
                }
            }
        }

        return INSTANCE;
    }

    private ShadowManager(){
    }

    /**
     * Per-clientId record of local probes that succeeded; clearOutData does not reset it, only
     * clearLocalMap empties it.
     */
    public HashMap<String,Boolean> localControlMap = new HashMap<>();
    /**
     * The global flag is always overwritten, but an empty clientId only changes the flag and
     * leaves the map alone.
     */
    private void setLocalControl(String clientId,boolean value){
        localControl = value;
        if(!TextUtils.isEmpty(clientId)){
            localControlMap.put(clientId,value);
        }
    }
    private void setCloudControl(boolean value){cloudControl = value;}

    //获取当前是否可以局域网控制的状态
    public boolean getLocalControl(){
        return localControl;
    }

    //检查灯连接云端的状态，由查询方法维护
    public boolean getCloudControl(){
        return cloudControl;
    }

    //获取当前是否可以控制的状态
    public boolean getCanControl(){
        // Each query logs both flags for the cloud log before returning; true if either path is
        // available.
        MyToCloudLogManager.saveLogForCloud(0,"getCanControl","localControl： "+localControl+"，cloudControl: "+cloudControl);
        return localControl|cloudControl;
    }

    //获取当前存在的所有IP地址
    public Map<String, String> getAllIpsWithClientId() {
        // Returns the live map, not a copy, so later checkGroup calls clear and refill what
        // callers hold; it is null before the first checkGroup.
        return allIpsClientIds;
    }

    public Collection<String> getAllClientIdsInLocal(){
        // Needs checkGroup to have run, because allIpsClientIds is only created there.
        return allIpsClientIds.values();
    }

    public List<String> getAllClientIds(){
        // Live Vector shared with the async callbacks, which remove ids from it as devices are
        // found locally.
        return vClientIds;
    }

    //清除存储的数据
    public void clearOutData() {
        if(allIpsClientIds!=null) {
            allIpsClientIds.clear();
        }
        if(vClientIds!=null){
            vClientIds.clear();
        }

        localControl = false;
        cloudControl = false;
    }



    //控制同一个设备，根据设备的状态来局域网或者云端控制
    public void updateDeviceShadow(String clientId, String ip, String cloudId, JSONObject shadow){
        // Local wins when both flags are true; when neither is true the update is dropped without
        // any notice.
        if(localControl){
            sendUpdatesToLocal(ip,shadow);
        }else {
            if(cloudControl){
                sendUpdatesToCloud(clientId,cloudId,shadow);
            }
        }
    }

    //更新分组的信息
    public void updateDeviceShadowOfGroup(JSONObject jsonObject){
        // With local control, the group JSON goes to every IP found on the network, and only the
        // ids still left in vClientIds go to the cloud group endpoint.
        if(localControl){
            if(allIpsClientIds!=null && allIpsClientIds.size()>0) {
                Set<String> keys = allIpsClientIds.keySet();
                for (String k : keys) {

                    sendUpdatesToLocal(k,jsonObject);
                }
            }
            if(vClientIds!=null && vClientIds.size()>0){
                // The caller's JSONObject is changed in place: its "devices" entry becomes the
                // array of clientIds not reached locally.
                JSONArray array = new JSONArray(vClientIds);
                try{
                    if(jsonObject.has("devices")){
                        jsonObject.remove("devices");
                    }
                    jsonObject.put("devices",array);
                    //用云端的接口，分组操作
                    NetworkManager.getInstance().updateDeviceShadowOfGroup(jsonObject, response -> {
                    }, error -> {
                    });

                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            //用云端的接口，分组操作
            NetworkManager.getInstance().updateDeviceShadowOfGroup(jsonObject, response -> {
            }, error -> {
            });
        }
    }

    /**
     * Fire-and-forget: the response and error callbacks are empty, so failures are not reported to
     * callers.
     */
    private void sendUpdatesToLocal(String ip,JSONObject shadow){

        NetworkManager.getInstance().updateShadowLocal(shadow,ip ,response -> {
        }, error -> {
        });
    }

    public void sendUpdatesToCloud(String clientId,String cloudId,JSONObject shadow){
        NetworkManager.getInstance().updateShadowCloud(clientId, cloudId, shadow, response -> {
        }, error -> {
        });
    }

    //检查设置状态的过程
    public void checkDevice(String clientId,OnCheckedStateListener listener){
        //保证设置的正确
        localControl = false;
        // Both flags are cleared before either async check starts, so a result from an earlier
        // check cannot carry over; the two checks then run side by side, and their listener calls
        // can come in either order.
        cloudControl = false;

        checkDeviceOnLocal(clientId,listener);
        checkDeviceOnCloud(clientId,listener);
    }

    /**
     * An empty clientId returns without any listener call, so callers waiting for onCloudState get
     * nothing in that case.
     */
    public void checkDeviceOnCloud(String clientId,OnCheckedStateListener listener) {
        if (TextUtils.isEmpty(clientId)) {
            return;
        }
        NetworkManager.getInstance().getShadowCloud(clientId, response -> {
            // A null reply, or one not marked connected, counts as no cloud control.
            if(response!=null&&response.getConnected()){
                setCloudControl(true);

                if(listener!=null){
                    listener.onCloudState(true);
                }
            }else{
                setCloudControl(false);

                if(listener!=null){
                    listener.onCloudState(false);
                }
            }

            // Fallback path: if the cloud knows the device's local IP and discovery has not yet
            // enabled local control, that IP is probed directly.
            if (response != null && !TextUtils.isEmpty(response.realmGet$localIP()) && !localControl) {
                getShadowLocal(clientId, response.realmGet$localIP(), listener);
            }
        }, error -> {
            setCloudControl(false);
            if(listener!=null){
                listener.onCloudState(false);
            }
        });
    }

    /**
     * The lock covers only issuing the request; the callbacks run later. A failed probe notifies
     * false but leaves any earlier true value of localControl in place.
     */
    public synchronized void getShadowLocal(String clientId, String ip, OnCheckedStateListener listener) {
        NetworkManager.getInstance().getShadowLocal(ip, response -> {
                    setLocalControl(clientId,true);
                    if (listener != null) {
                        listener.onLocalState(true);
                    }
                }
                , error -> {
                    if(listener!=null){
                        listener.onLocalState(false);
                    }
                });
    }

    /**
     * Keys are IPs and values are clientIds. Each IP is probed in parallel, and a success records
     * the pair and drops the id from the cloud-only list.
     */
    public void getShadowLocalIps(Map<String,String> mapIps, OnCheckedStateListener listener) {
        if (mapIps == null || mapIps.size() == 0)
            return;

        Collection<String> values = mapIps.keySet();
        int index = 0;
        for (String ip : values) {
            index++;
            // pos is the 1-based iteration position captured for the error callback: with three
            // IPs, only a failure of the third one iterated notifies the listener, while every
            // success notifies.
            int pos = index;
            String clientId = mapIps.get(ip);
            NetworkManager.getInstance().getShadowLocal(ip, response -> {
                        setLocalControl(clientId, true);
                        if (allIpsClientIds != null) {
                            // If two clientIds report the same IP, the first one stored is kept.
                            if (!allIpsClientIds.containsKey(ip) && clientId != null) {
                                allIpsClientIds.put(ip, clientId);
                            }
                        }
                        if(vClientIds!=null) {
                            vClientIds.remove(clientId);
                        }

                        if (listener != null) {
                            listener.onLocalState(localControl);
                        }
                    }
                    , error -> {
                        if(pos == values.size() && listener != null) {
                            listener.onLocalState(localControl);
                        }
                    });
        }
    }

    private void checkDeviceOnLocal(String clientId,OnCheckedStateListener listener) {
        //用RXconf版本实现
        if (TextUtils.isEmpty(clientId)) {
            return;
        }
        // Only the "MF_" prefix is stripped, e.g. "MF_AABBCC112233" gives "AABBCC112233", which is
        // then searched for the six-character suffix of each discovered service name.
        String MAC = clientId.replace("MF_", "");

        // Both discovery paths share this subscription and the static lock, so an earlier
        // discovery is stopped and its lock released before a new lock is created.
        if(subscription!=null && !subscription.isUnsubscribed()){
            subscription.unsubscribe();
            if(MainActivity.multicastLock!=null){
                MainActivity.multicastLock.release();
                MainActivity.multicastLock = null;
            }
            subscription = null;
        }


        WifiManager wifi = (WifiManager) MyApplication.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Android Wi-Fi drops multicast packets unless a multicast lock is held, and mDNS
        // discovery depends on them; with reference counting, each acquire needs exactly one
        // release.
        MainActivity.multicastLock = wifi.createMulticastLock("multicastLock");
        MainActivity.multicastLock.setReferenceCounted(true);
        MainActivity.multicastLock.acquire();

        subscription = ZeRXconf.startDiscovery(MyApplication.getContext(), "_easylink._tcp.").subscribe(new Action1<NetworkServiceDiscoveryInfo>() {
            @Override
            public void call(NetworkServiceDiscoveryInfo result) {
                Log.d(TAG, "call: startDiscovery end, result=" + new Gson().toJson(result));
                // Names shorter than six characters cannot carry a suffix and are ignored.
                if(result!=null && !TextUtils.isEmpty(result.getServiceName()) && result.getServiceName().length()>=6) {
                    Log.d(TAG, result.toString());
                    //Get Service Name and get Last 6 Digits
                    String MACFromService = result.getServiceName().substring(result.getServiceName().length() - 6);
                    Log.d(TAG, "ClientMac: " + MAC + " MAC: " + MACFromService);

                    // Suffix "112233" matches MAC "AABBCC112233" because contains is used, so a
                    // suffix found anywhere in the id, not only at its end, also counts.
                    if (MAC.contains(MACFromService)) {
                        Log.d(TAG, "Found a Match!!!");
                        try {
                            InetAddress address = result.getAddress();
                            if(address != null) {
                                // InetAddress.toString() yields "hostname/address"; removing "/"
                                // leaves just the address when the hostname part is empty.
                                String ip = address.toString().replace("/", "");
                                Log.d(TAG, "IP is: " + ip);
                                getShadowLocal(clientId, ip, listener);
                            }
                        }catch (Exception e){e.getStackTrace();}
                        //取消发现服务
                        subscription.unsubscribe();
                        if (MainActivity.multicastLock != null) {
                            MainActivity.multicastLock.release();
                            MainActivity.multicastLock = null;
                        }
                        subscription = null;
                    } else {
                        Log.d(TAG, "Not a Match -_-");
                    }
                }
            }
        }, new Action1<Throwable>() {
            // Discovery errors report no local state; the lock is released.
            @Override
            public void call(Throwable throwable) {
                // A discovery error gives no onLocalState call; it only frees the lock and the
                // subscription.
                if (MainActivity.multicastLock != null) {
                    MainActivity.multicastLock.release();
                    MainActivity.multicastLock = null;
                }
                subscription = null;
            }
        });
    }

    /**
     * Each call starts from a clean slate: flags reset, collections created on first use or
     * cleared, and vClientIds seeded with every requested id before any async work begins.
     */
    public void checkGroup(List<String> clientIds, OnCheckedStateListener listener) {
        //保证设置的正确
        localControl = false;
        cloudControl = false;

        //每次都只管自己的一份列表，每次请求的时候都更新数据
        if (allIpsClientIds == null) {
            allIpsClientIds = new ConcurrentHashMap<>();
        } else {
            allIpsClientIds.clear();
        }

        if(vClientIds == null) {
            vClientIds = new Vector<>();
        }else{
            vClientIds.clear();
        }
        if(clientIds!=null)
            vClientIds.addAll(clientIds);

        if (modList == null) {
            modList = new ArrayList<>();
        } else {
            modList.clear();
        }

        checkGroupOnLocal(clientIds, listener);
        checkGroupOnCloud(clientIds, listener);
    }

    /**
     * Queries each id's cloud shadow in parallel. cloudControl becomes true if any device is
     * connected and is never set back to false here, relying on the reset in checkGroup.
     */
    public void checkGroupOnCloud(List<String> clientIds, OnCheckedStateListener listener) {
        if (null == clientIds || clientIds.size() == 0)
            return;


        // Keyed by the reported local IP with the clientId as value, as getShadowLocalIps expects.
        // The done counter counts replies and errors alike, so with three ids, two replies and one
        // error, the third arrival finishes the step.
        Map<String,String> mapClientIdLocalIPs = new HashMap<>();
        int count = clientIds.size();
        AtomicInteger done = new AtomicInteger();
        for (int i = 0; i < count; i++) {

            String clientId = clientIds.get(i);

            NetworkManager.getInstance().getShadowCloud(clientId, response -> {
                if (null != response && (response.getConnected()))
                    setCloudControl(true);

                if (response != null && !TextUtils.isEmpty(response.realmGet$localIP())) {
                    mapClientIdLocalIPs.put(response.realmGet$localIP(), clientId);
                }

                // Completion is tied to the last reply to arrive, whatever its index, so the map
                // is full before local probing starts.
                if (done.incrementAndGet() == count) {
                    if (listener != null) {
                        listener.onCloudState(cloudControl);
                    }

                    getShadowLocalIps(mapClientIdLocalIPs, listener);
                }
            }, error -> {
                // A failed query still counts toward completion; without it, one error would mean
                // the listener is never told the cloud state.
                if (done.incrementAndGet() == count) {
                    if (listener != null) {
                        listener.onCloudState(cloudControl);
                    }

                    getShadowLocalIps(mapClientIdLocalIPs, listener);
                }
            });
        }
    }

    /**
     * Shared by checkDeviceOnLocal and checkGroupOnLocal; whichever starts last cancels the
     * other's discovery.
     */
    private Subscription subscription;
    /**
     * Ids shorter than six characters after the prefix is stripped get no suffix, so only the
     * cloud-reported IP path can reach them locally. Example: "MF_AABBCC112233" adds "112233".
     */
    private void checkGroupOnLocal(List<String> clientIds,OnCheckedStateListener listener) {
        if (null == clientIds || clientIds.size() == 0)
            return;

        //寻找局域网中的MAC地址列表
        for (String clientId : clientIds) {
            //去掉MF_前缀
            String MAC = clientId.replace("MF_", "");

            //Check if 6 and more charaterers long
            if (MAC.length() >= 6) {
                //Get Last 6 characters
                String clientMAC = MAC.substring(MAC.length() - 6);
                    modList.add(clientMAC);
            }
        }

        if(subscription!=null && !subscription.isUnsubscribed()){
            subscription.unsubscribe();
            if(MainActivity.multicastLock!=null){
                MainActivity.multicastLock.release();
                MainActivity.multicastLock = null;
            }
            subscription = null;
        }

        WifiManager wifi = (WifiManager) MyApplication.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        MainActivity.multicastLock = wifi.createMulticastLock("multicastLock");
        MainActivity.multicastLock.setReferenceCounted(true);
        MainActivity.multicastLock.acquire();
        subscription = ZeRXconf.startDiscovery(MyApplication.getContext(), "_easylink._tcp.").subscribe(
                //扫描结果回调。
                info -> {
                    if(info!=null && !TextUtils.isEmpty(info.getServiceName()) && info.getServiceName().length()>=6) {
                        Log.d(TAG, "RXconf network service name=" + info.getServiceName());
                        //获取局域网中的MAC地址列表与目标匹配结果
                        String clientMAC = info.getServiceName().substring(info.getServiceName().length() - 6);
                        // Group matching needs the service suffix to equal a listed suffix
                        // exactly, unlike the single-device contains test.
                        if (modList != null && modList.contains(clientMAC)) {
                            Log.d(TAG, "Found a Match!!!");
                            String ip = info.getAddress().toString().replace("/", "");

                            NetworkManager.getInstance().getShadowLocal(ip, response -> {
                                        // The suffix leaves the pending list only after the device
                                        // answers a local probe, so a device that fails to answer
                                        // keeps discovery running.
                                        modList.remove(clientMAC);
                                        //把每个匹配的clientId加到对应的IP中
                                        if (vClientIds != null) {
                                            // Iterates a copy so that removing from vClientIds
                                            // inside the loop is allowed; every id containing the
                                            // suffix is matched, and each IP keeps the first id
                                            // stored for it.
                                            for (String clientId : new ArrayList<>(vClientIds)) {

                                                //不截取ID的后6位号码
                                                if (!TextUtils.isEmpty(clientId) && clientId.contains(clientMAC)) {
                                                    setLocalControl(clientId, true);
                                                    vClientIds.remove(clientId);

                                                    //添加到查询到的局域网IP
                                                    if (allIpsClientIds != null && !allIpsClientIds.containsKey(ip)) {
                                                        Log.d(TAG, "Added IP to list");
                                                        allIpsClientIds.put(ip, clientId);
                                                    }
                                                }
                                            }
                                        }

                                        // Sent once per device that answers, so a group of three
                                        // found locally gives three true notifications.
                                        if (listener != null) {
                                            listener.onLocalState(true);
                                        }
                                        //全部匹配完成
                                        if (modList.size() == 0) {
                                            Log.d(TAG, "Found all the Matches!!!");
                                            setLocalControl("", localControl);
                                            //取消发现服务
                                            subscription.unsubscribe();
                                            if (MainActivity.multicastLock != null) {
                                                MainActivity.multicastLock.release();
                                                MainActivity.multicastLock = null;
                                            }
                                            subscription = null;
                                        }
                                    }
                                    , error -> {
                                        //全部匹配完成时通知局域网控制状态
                                            if (modList != null && modList.size() == 0) {
                                                if(listener != null)
                                                    listener.onLocalState(localControl);
                                            }

                                    });
                        } else {
                            //全部匹配完成时通知局域网控制状态
                            if (modList != null && modList.size() == 0) {
                                if(listener != null)
                                    listener.onLocalState(localControl);
                            }

                            Log.d(TAG, "Not a Match -_-");
                        }
                    }
                },
                //扫描结果异常回调
                e -> {
                    //全部匹配完成时通知局域网控制状态
                    if(modList != null && modList.size() == 0){
                        if(listener != null)
                            listener.onLocalState(localControl);
                    }
                    if (MainActivity.multicastLock != null) {
                        MainActivity.multicastLock.release();
                        MainActivity.multicastLock = null;
                    }
                    subscription = null;
        });
    }



    /**
     * The only place localControlMap is emptied.
     */
    public void clearLocalMap(){
        localControlMap.clear();
    }

}
