package com.LANROBEX.PlayStore.ModernForms.ble.web;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.util.concurrent.TimeUnit;

/**
 * HTTP client for the remotes' firmware files.
 */
public class TelinkHttpClient {
    private static volatile TelinkHttpClient instance;

    private final OkHttpClient client = new OkHttpClient();

    private TelinkHttpClient() {
        client.setConnectTimeout(15, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
    }

    public static TelinkHttpClient getInstance() {
        if (instance == null) {
            synchronized (TelinkHttpClient.class) {
                if (instance == null) {
                    instance = new TelinkHttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * GETs url in the background; the callback gets the response or the failure. tag marks the
     * request.
     */
    public void downloadFile(String url, String tag, Callback callback) {
        Request request = new Request.Builder().url(url).tag(tag).build();
        client.newCall(request).enqueue(callback);
    }
}
