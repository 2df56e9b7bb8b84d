// Stand-in for ZeRXconf (it.ennova.zerxconf, not served): mDNS discovery of one service type as an RxJava 1
// Observable, handed on to JmDNS. Each resolved service is emitted on the main looper; unsubscribing stops it.
package it.ennova.zerxconf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

import it.ennova.zerxconf.model.NetworkServiceDiscoveryInfo;
import rx.Emitter;
import rx.Observable;

public final class ZeRXconf {

    private static final Object STOPPED = new Object();

    private ZeRXconf() {
    }

    /** Discovers services of the type (e.g. "_easylink._tcp.") on the Wi-Fi network. */
    public static Observable<NetworkServiceDiscoveryInfo> startDiscovery(Context context, String serviceType) {
        final Context app = context.getApplicationContext();
        final String type = serviceType.endsWith("local.") ? serviceType : serviceType + (serviceType.endsWith(".") ? "" : ".") + "local.";
        return Observable.create(emitter -> {
            final Handler main = new Handler(Looper.getMainLooper());
            final AtomicReference<Object> state = new AtomicReference<>(); // null while starting, then the JmDNS, then STOPPED
            final Set<String> emitted = ConcurrentHashMap.newKeySet();
            final ServiceListener listener = new ServiceListener() {
                @Override
                public void serviceAdded(ServiceEvent event) {
                    event.getDNS().requestServiceInfo(event.getType(), event.getName());
                }

                @Override
                public void serviceRemoved(ServiceEvent event) {
                }

                @Override
                public void serviceResolved(ServiceEvent event) {
                    InetAddress[] addresses = event.getInfo().getInet4Addresses();
                    if (addresses.length == 0) {
                        addresses = event.getInfo().getInetAddresses();
                    }
                    // JmDNS resolves a service again as its records come in; each one is emitted once, with an address.
                    if (addresses.length > 0 && emitted.add(event.getName())) {
                        NetworkServiceDiscoveryInfo info = new NetworkServiceDiscoveryInfo(event.getName(), addresses[0]);
                        main.post(() -> emitter.onNext(info));
                    }
                }
            };
            emitter.setCancellation(() -> {
                Object running = state.getAndSet(STOPPED);
                if (running instanceof JmDNS) {
                    new Thread(() -> close((JmDNS) running, type, listener), "ZeRXconf-stop").start();
                }
            });
            new Thread(() -> {
                JmDNS jmdns = null;
                try {
                    jmdns = JmDNS.create(wifiAddress(app));
                    jmdns.addServiceListener(type, listener);
                } catch (IOException e) {
                    main.post(() -> emitter.onError(e));
                }
                if (jmdns != null && !state.compareAndSet(null, jmdns)) {
                    close(jmdns, type, listener); // unsubscribed while starting
                }
            }, "ZeRXconf-discovery").start();
        }, Emitter.BackpressureMode.BUFFER);
    }

    private static void close(JmDNS jmdns, String type, ServiceListener listener) {
        jmdns.removeServiceListener(type, listener);
        try {
            jmdns.close();
        } catch (IOException ignored) {
            // closing only sends goodbyes; nothing to undo
        }
    }

    /** The Wi-Fi interface's IPv4 address, or null (JmDNS then picks the host's address). */
    @SuppressWarnings("deprecation")
    private static InetAddress wifiAddress(Context context) throws IOException {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int ip = wifi == null ? 0 : wifi.getConnectionInfo().getIpAddress();
        if (ip == 0) {
            return null;
        }
        return InetAddress.getByAddress(new byte[]{(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
    }
}
