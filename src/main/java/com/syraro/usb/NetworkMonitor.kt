/*
 * Reports which physical transport carries the device's default traffic, and finds a local IPv4
 * address. start registers one connectivity callback. On any availability, loss or capability
 * change, that callback recomputes the label through getActiveTransportName and passes it to
 * onTransportChanged. stop unregisters the callback and clears the shared callback field, so start
 * can register again afterwards. getPhysicalIpv4Address works on its own by walking the network
 * interfaces, not through the callback.
 */
package com.syraro.usb

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

class NetworkMonitor(
    private val context: Context,
    private val onTransportChanged: ((String) -> Unit)? = null
) {
    /**
     * Null when the service cannot be cast; every method then returns early or falls back to
     * Offline.
     */
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    /**
     * Non-null only while a callback is registered; start checks it so it never registers twice.
     */
    private var callback: ConnectivityManager.NetworkCallback? = null

    fun start() {
        val cm = connectivityManager ?: return
        if (callback != null) return
        try {
            // Only networks that have internet capability and are not VPNs trigger the callback,
            // so changes to a tunnel alone produce no label update.
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
            
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // The label is read from the system's active network, not from the network
                    // passed in, so an event on a background network still reports the default
                    // transport.
                    onTransportChanged?.invoke(getActiveTransportName())
                }

                override fun onLost(network: Network) {
                    onTransportChanged?.invoke(getActiveTransportName())
                }

                override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                    onTransportChanged?.invoke(getActiveTransportName())
                }
            }
            cm.registerNetworkCallback(request, cb)
            // Set only after registration succeeds, so a failed register leaves start callable
            // again.
            callback = cb
        } catch (e: Exception) {
        }
    }

    fun stop() {
        val cb = callback ?: return
        try {
            connectivityManager?.unregisterNetworkCallback(cb)
        } catch (e: Exception) {
        }
        // Cleared even when unregistering throws.
        callback = null
    }

    /**
     * Checks transports in a fixed priority: Wi-Fi, then cellular, then Ethernet. A network with
     * none of these but with internet capability yields Online. A missing manager, network or
     * capabilities, or any exception, yields Offline.
     */
    fun getActiveTransportName(): String {
        try {
            val cm = connectivityManager ?: return "Offline"
            val network = cm.activeNetwork ?: return "Offline"
            val capabilities = cm.getNetworkCapabilities(network) ?: return "Offline"

            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return "Wi-Fi"
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return "Mobile Data"
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return "Ethernet"
            } else if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                return "Online"
            }
        } catch (e: Exception) {
        }
        return "Offline"
    }

    fun getPhysicalIpv4Address(): String {
        try {
            var physicalIp: String? = null
            var otherIp: String? = null

            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in interfaces) {
                val name = intf.name.lowercase(Locale.ROOT)
                // Interfaces that are down, loopback, or named tun, ppp or dummy are skipped
                // before their addresses are read.
                if (!intf.isUp || intf.isLoopback || 
                    name.startsWith("tun") || name.startsWith("ppp") || name.startsWith("dummy")) {
                    continue
                }
                val addrs = Collections.list(intf.inetAddresses)
                for (addr in addrs) {
                    // IPv6 and loopback addresses are ignored, so an interface with only IPv6
                    // contributes nothing.
                    if (!addr.isLoopbackAddress && addr is Inet4Address) {
                        val hostAddr = addr.hostAddress ?: continue
                        if (name.startsWith("wlan") || name.startsWith("eth")) {
                            return hostAddr // Return Wi-Fi/Ethernet IP immediately
                        } else if (name.startsWith("rmnet") || name.startsWith("ccmni") || name.startsWith("pdp")) {
                            // Only the first cellular-style address is kept; later ones never
                            // replace it.
                            if (physicalIp == null) physicalIp = hostAddr
                        } else {
                            if (otherIp == null) otherIp = hostAddr
                        }
                    }
                }
            }

            if (physicalIp != null) return physicalIp
            if (otherIp != null) return otherIp
        } catch (e: Exception) {
        }
        return "127.0.0.1"
    }
}
