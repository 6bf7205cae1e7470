/*
 * Keeps a UsbIpServer alive inside a service. Each ACTION_START_SHARE intent puts the service in
 * the foreground, configures the server with the device's ids and starts it on
 * UsbIpServer.USBIP_PORT. A detach broadcast passes the device id that disappeared to the server.
 * The server is created on first use and stopped in onDestroy, before the receiver is removed.
 */
package com.syraro.usb

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.IBinder

/**
 * Foreground service that keeps one USB/IP server on TCP 3240 for the devices the user shares.
 */
class UsbServerService : Service() {

    /**
     * Built on the first start or detach broadcast, once per service instance.
     */
    private val server by lazy { UsbIpServer(this) }

    // An unplugged device's USB/IP session is closed at once
    private val detachReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts without a device extra are ignored.
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
            server.notifyDeviceDetached(device.deviceId)
        }
    }

    override fun onCreate() {
        super.onCreate()
        registerReceiver(detachReceiver, IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Other actions and a null intent do nothing.
        if (intent?.action == ACTION_START_SHARE) {
            // Missing extras give -1 for the ids and "null" in the title, e.g. "Sharing USB device
            // (bus null)".
            val name = intent.getStringExtra("device_name") ?: "USB device"
            val title = "Sharing $name (bus ${intent.getStringExtra("busId")})"
            startForeground(NOTIFICATION_ID,
                ongoingNotification(CHANNEL_ID, "USB sharing", title, "USB/IP server on TCP port ${UsbIpServer.USBIP_PORT}"))
            server.configure(
                intent.getIntExtra("deviceId", -1),
                intent.getIntExtra("vendorId", -1),
                intent.getIntExtra("productId", -1)
            )
            server.start(UsbIpServer.USBIP_PORT)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The server stops first; onCreate always registered the receiver, so the unregister has a
        // match.
        server.stop()
        unregisterReceiver(detachReceiver)
        super.onDestroy()
    }

    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null


    companion object {
        const val ACTION_START_SHARE = "com.syraro.usb.ACTION_START_SHARE"
        private const val CHANNEL_ID = "usb_sharing"
        /**
         * Differs from the VPN service's notification id, so both ongoing notifications can show
         * at once.
         */
        private const val NOTIFICATION_ID = 3240
    }
}
