/*
 * Runs the mesh tunnel as a foreground VpnService driven by two intent actions: connect builds an
 * interface with the given virtual IP and a route for the mesh range, and disconnect closes it and
 * stops the service. The companion's volatile running flag is what other classes read through
 * isRunning(). It turns true only after establish() returns an interface, and false on every
 * disconnect, revoke or destroy.
 */
package com.syraro.usb

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import java.net.InetAddress

/**
 * The mesh VPN: a tunnel interface holding the virtual IP, routing the mesh's 10.99.0.0/16.
 */
class SyraroVpnService : VpnService() {

    /**
     * The tunnel's descriptor; null while no tunnel is up.
     */
    private var vpnInterface: ParcelFileDescriptor? = null

    /**
     * START_NOT_STICKY: a killed service is not restarted. A null intent or an unknown action does
     * nothing, and a connect without the extra falls back to ApiClient.virtualIp.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> connect(intent.getStringExtra(EXTRA_VIRTUAL_IP) ?: ApiClient.virtualIp)
            ACTION_DISCONNECT -> disconnect()
        }
        return START_NOT_STICKY
    }

    private fun connect(virtualIp: String) {
        // Started with startForegroundService: go to the foreground before anything else
        startForeground(NOTIFICATION_ID, ongoingNotification(CHANNEL_ID, "Mesh VPN", "Mesh VPN connected", "Virtual IP $virtualIp"))
        // A second connect closes the previous tunnel before building the new one.
        vpnInterface?.close()
        vpnInterface = try {
            // Address and route share the /16 prefix, so only destinations in the mesh range enter
            // the tunnel and all other traffic stays off it; establish() returns null when the app
            // has no VPN consent.
            Builder()
                .setSession("SYRARO Mesh")
                .addAddress(InetAddress.getByName(virtualIp), MESH_PREFIX)
                .addRoute(InetAddress.getByName(MESH_NETWORK), MESH_PREFIX)
                .establish()
        } catch (e: Exception) {
            Log.e(TAG, "VPN setup failed: ${e.message}")
            null
        }
        if (vpnInterface == null) {
            // No consent, or the system refused the interface
            Log.e(TAG, "VPN interface could not be established")
            disconnect()
        } else {
            running = true
            Log.i(TAG, "VPN up with $virtualIp/$MESH_PREFIX")
        }
    }

    /**
     * Can run twice in a row, as when stopSelf leads to onDestroy: the second pass finds
     * vpnInterface already null.
     */
    private fun disconnect() {
        running = false
        try {
            vpnInterface?.close()
        } catch (e: Exception) {}
        vpnInterface = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Called by the system when the VPN permission is taken away, e.g. by the user or by another
     * VPN app starting.
     */
    override fun onRevoke() {
        disconnect()
    }

    override fun onDestroy() {
        disconnect()
        super.onDestroy()
    }

    companion object {
        const val ACTION_CONNECT = "com.syraro.vpn.ACTION_CONNECT"
        const val ACTION_DISCONNECT = "com.syraro.vpn.ACTION_DISCONNECT"
        const val EXTRA_VIRTUAL_IP = "extra_virtual_ip"
        private const val MESH_NETWORK = "10.99.0.0"
        private const val MESH_PREFIX = 16
        private const val CHANNEL_ID = "mesh_vpn"
        private const val NOTIFICATION_ID = 99
        private const val TAG = "SYRARO_VPN"

        /**
         * Volatile, so a read of isRunning() on any thread sees the latest write.
         */
        @Volatile
        private var running = false

        fun isRunning(): Boolean = running
    }
}
