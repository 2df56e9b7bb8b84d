package com.LANROBEX.PlayStore.ModernForms;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

import androidx.lifecycle.LiveData;

/**
 * Network state as LiveData, fed by ConnectivityManager while observed. Each change posts the
 * NetworkInfo of the network concerned: connected when one comes up; when one is lost, its
 * NetworkInfo if still known (disconnected), else null.
 * With wifiOnly, only Wi-Fi networks are followed (the fan's access point and the home LAN);
 * otherwise any network is.
 */
@SuppressWarnings("deprecation")
public class ConnectionStateMonitor extends LiveData<NetworkInfo> {

    private final ConnectivityManager connectivityManager;
    private final boolean wifiOnly;

    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            postValue(connectivityManager.getNetworkInfo(network));
        }

        @Override
        public void onLost(Network network) {
            postValue(connectivityManager.getNetworkInfo(network));
        }
    };

    public ConnectionStateMonitor(Context context, boolean wifiOnly) {
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.wifiOnly = wifiOnly;
    }

    @Override
    protected void onActive() {
        super.onActive();
        // Android calls onAvailable at once for a matching network that is already up.
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        if (wifiOnly) {
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }
        connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
    }

    @Override
    protected void onInactive() {
        super.onInactive();
        connectivityManager.unregisterNetworkCallback(networkCallback);
    }
}
