/*
 * Process-wide singleton that runs two independent NsdManager discoveries. One resolves each found
 * instance to a host address; the other lists raw results without resolving them. Each kind has a
 * single current listener. Every callback posts its work to the main handler and checks there that
 * it is still current, so results from a stopped or replaced discovery are dropped. Found
 * instances wait in a shared queue and are resolved one after another. Starting either kind stops
 * the previous discovery of that kind; stopDiscovery stops both, cancels the timeout and discards
 * pending resolves.
 */
@file:Suppress("DEPRECATION")

package com.LANROBEX.PlayStore.ModernForms.manager

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.LANROBEX.PlayStore.ModernForms.MyApplication
import java.util.LinkedHashMap

/**
 * Finds services on the local network with Android's NsdManager (mDNS / DNS-SD).
 * discoverServices resolves every instance of one service type to its address and reports the
 * whole set after each change; discoverAllServices lists the service types on the network.
 * Discovery runs until stopDiscovery; results arrive on the main thread.
 */
object NsdDevicesManager {
    private const val TAG = "NsdDevicesManager"
    /**
     * Delay after which discoverServices calls onTimeout.
     */
    private const val TIMEOUT_MS = 10_000L

    /**
     * The result maps are read and changed, and the listeners called, only in runnables posted to
     * this main-looper handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Fetched from the application context on first use.
     */
    private val nsdManager: NsdManager by lazy {
        MyApplication.getContext().getSystemService(Context.NSD_SERVICE) as NsdManager
    }

    /**
     * Identifies the current search; callbacks compare themselves to it with === so stale ones can
     * be ignored.
     */
    private var searchListener: NsdManager.DiscoveryListener? = null
    private var allListener: NsdManager.DiscoveryListener? = null
    private var timeoutRunnable: Runnable? = null

    // NsdManager resolves one service at a time, so found services wait here in turn.
    private val resolveQueue = ArrayDeque<Pair<NsdServiceInfo, (NsdServiceInfo) -> Unit>>()
    /**
     * True while a resolveService call is outstanding; it is read and written under the
     * resolveQueue lock.
     */
    private var resolving = false

    /**
     * lastSixMac is name.takeLast(6), so a name shorter than six characters is kept whole. For
     * all-services results, ip is empty.
     */
    data class DeviceInfo(val name: String, val ip: String, val lastSixMac: String)

    interface OnSearchDevicesListener {
        fun onUpdateDevices(devices: Collection<DeviceInfo>)
        fun onTimeout()
        fun onError(error: Throwable)
    }

    interface OnAllSearchDevicesListener {
        fun onAllSearchDevices(list: List<DeviceInfo>)
    }

    /**
     * Reports the resolved instances of type after each one is found or lost. onTimeout is called
     * once TIMEOUT_MS after the start; discovery goes on after it.
     */
    fun discoverServices(type: String, listener: OnSearchDevicesListener) {
        // Replaces any running search: the old listener is stopped, its timeout cancelled and its
        // queued resolves discarded.
        stopSearch()
        // Keyed by service name, so a re-found instance replaces its entry; LinkedHashMap keeps
        // first-found order.
        val devices = LinkedHashMap<String, DeviceInfo>()
        val discoveryListener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {
                Log.d(TAG, "discovery started: $serviceType")
            }

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // The resolve callback runs off the main thread; a result without a host address
                // is dropped there.
                resolve(serviceInfo) { resolved ->
                    val host = resolved.host?.hostAddress ?: return@resolve
                    val name = resolved.serviceName
                    mainHandler.post {
                        // Checked on the main thread, because the search may have been replaced
                        // between the find and the end of the resolve.
                        if (searchListener === this) {
                            devices[name] = DeviceInfo(name, host, name.takeLast(6))
                            // Each update hands over a fresh list, so later changes to the map do
                            // not show in lists already delivered.
                            listener.onUpdateDevices(ArrayList(devices.values))
                        }
                    }
                }
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                mainHandler.post {
                    // A lost service that was never resolved is not in the map and triggers no
                    // update.
                    if (searchListener === this && devices.remove(serviceInfo.serviceName) != null) {
                        listener.onUpdateDevices(ArrayList(devices.values))
                    }
                }
            }

            override fun onDiscoveryStopped(serviceType: String) {
                Log.d(TAG, "discovery stopped: $serviceType")
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                mainHandler.post {
                    if (searchListener === this) {
                        // A failed start leaves nothing to stop, so the listener reference is
                        // dropped and the timeout cancelled before the error is reported.
                        searchListener = null
                        cancelTimeout()
                        listener.onError(IllegalStateException("NSD discovery of $serviceType failed: $errorCode"))
                    }
                }
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.d(TAG, "stop discovery failed: $serviceType $errorCode")
            }
        }
        searchListener = discoveryListener
        // timeoutRunnable is cleared first, so the field never points at a runnable that has
        // already run.
        val timeout = Runnable {
            timeoutRunnable = null
            listener.onTimeout()
        }
        timeoutRunnable = timeout
        // The timer is posted before discovery starts, so onTimeout comes even if discovery never
        // reports.
        mainHandler.postDelayed(timeout, TIMEOUT_MS)
        nsdManager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
    }

    /**
     * With the meta-query "_services._dns-sd._udp" each result is a service type, reported by
     * its name and protocol (no address).
     */
    fun discoverAllServices(type: String, listener: OnAllSearchDevicesListener) {
        // Only the previous all-services discovery is stopped; a running search is left alone.
        stopAll()
        val services = LinkedHashMap<String, DeviceInfo>()
        val discoveryListener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {}

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // Name and type are joined into the key; nothing is resolved, so ip stays empty.
                val name = serviceInfo.serviceName + "." + serviceInfo.serviceType
                mainHandler.post {
                    if (allListener === this) {
                        services[name] = DeviceInfo(name, "", name.takeLast(6))
                        listener.onAllSearchDevices(ArrayList(services.values))
                    }
                }
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                val name = serviceInfo.serviceName + "." + serviceInfo.serviceType
                mainHandler.post {
                    if (allListener === this && services.remove(name) != null) {
                        listener.onAllSearchDevices(ArrayList(services.values))
                    }
                }
            }

            override fun onDiscoveryStopped(serviceType: String) {}

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.d(TAG, "all-services discovery failed: $serviceType $errorCode")
                // Only the reference is cleared; this listener hears nothing of the failure.
                mainHandler.post { if (allListener === this) allListener = null }
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }
        allListener = discoveryListener
        nsdManager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
    }

    fun stopDiscovery() {
        stopSearch()
        stopAll()
    }

    private fun stopSearch() {
        cancelTimeout()
        searchListener?.let { stop(it) }
        searchListener = null
        // The queue is cleared under its lock. A resolve already in flight still finishes; the
        // searchListener check drops its result, and its resolveNext finds the queue empty and
        // clears resolving.
        synchronized(resolveQueue) { resolveQueue.clear() }
    }

    private fun stopAll() {
        allListener?.let { stop(it) }
        allListener = null
    }

    private fun stop(listener: NsdManager.DiscoveryListener) {
        try {
            nsdManager.stopServiceDiscovery(listener)
        } catch (e: IllegalArgumentException) {
            // the discovery had not started or had already failed
        }
    }

    private fun cancelTimeout() {
        timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        timeoutRunnable = null
    }

    /**
     * Only the caller that flips resolving to true starts the chain; later callers just leave
     * their entry in the queue.
     */
    private fun resolve(serviceInfo: NsdServiceInfo, onResolved: (NsdServiceInfo) -> Unit) {
        synchronized(resolveQueue) {
            resolveQueue.addLast(serviceInfo to onResolved)
            if (resolving) return
            resolving = true
        }
        resolveNext()
    }

    private fun resolveNext() {
        // resolving is cleared in the same locked block that finds the queue empty, so a
        // concurrent resolve either sees its entry taken or restarts the chain.
        val (next, callback) = synchronized(resolveQueue) {
            val head = resolveQueue.removeFirstOrNull()
            if (head == null) resolving = false
            head
        } ?: return
        // The next resolve is started from inside this listener, on success or failure, so the
        // chain runs one resolve at a time until the queue is empty.
        nsdManager.resolveService(next, object : NsdManager.ResolveListener {
            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                // Runs on NsdManager's callback thread before the next resolve starts.
                callback(serviceInfo)
                resolveNext()
            }

            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Log.d(TAG, "resolve failed: ${serviceInfo.serviceName} $errorCode")
                resolveNext()
            }
        })
    }
}
