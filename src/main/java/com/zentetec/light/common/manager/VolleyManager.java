package com.zentetec.light.common.manager;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * One Volley request queue for the whole app. init must run first (the application does it).
 * The queue is built from HurlStack directly: Volley.newRequestQueue also names the Apache HTTP
 * client of old Android versions, which is not on every class path.
 */
public class VolleyManager {

    private static final VolleyManager INSTANCE = new VolleyManager();

    private RequestQueue mRequestQueue;

    private VolleyManager() {
    }

    public static VolleyManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        if (mRequestQueue == null) {
            File cacheDir = new File(context.getApplicationContext().getCacheDir(), "volley");
            mRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
            mRequestQueue.start();
        }
    }

    public void sendRequest(Request<?> request) {
        mRequestQueue.add(request);
    }
}
