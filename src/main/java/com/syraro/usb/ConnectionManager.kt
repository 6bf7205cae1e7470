/*
 * Turns connection and sharing requests into Intents for two services. A VPN service is told to
 * connect or disconnect through action strings, and a USB server service is started with a
 * device's identifiers and descriptor fields as extras. Whether each device is shared is recorded
 * in usbDeviceManager. Sharing sets that flag before the server starts, and stopping clears it
 * before checking whether any device is still shared.
 */
package com.syraro.usb

import android.content.Context
import android.content.Intent

class ConnectionManager(private val context: Context) {

    val usbDeviceManager = UsbDeviceManager(context)
    val networkMonitor = NetworkMonitor(context)

    fun startVpn(virtualIp: String) {
        val intent = Intent(context, SyraroVpnService::class.java).apply {
            action = "com.syraro.vpn.ACTION_CONNECT"
            putExtra("extra_virtual_ip", virtualIp)
        }
        // From API 26 a service started from the background must use startForegroundService, which
        // requires the service to call startForeground soon after; older versions use
        // startService.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    fun stopVpn() {
        val intent = Intent(context, SyraroVpnService::class.java).apply {
            action = "com.syraro.vpn.ACTION_DISCONNECT"
        }
        // Disconnect is delivered as a start command, so a running service receives the action
        // rather than being destroyed directly.
        context.startService(intent)
    }

    fun startSharingDevice(device: UsbDeviceInfo) {
        usbDeviceManager.setDeviceShared(device.id, true)
        val intent = Intent(context, UsbServerService::class.java).apply {
            action = "com.syraro.usb.ACTION_START_SHARE"
            putExtra("device_name", device.name)
            putExtra("deviceId", device.id)
            putExtra("busId", device.busId)
            // Pass descriptor metadata for the server
            putExtra("vendorId", device.vendorId)
            putExtra("productId", device.productId)
            putExtra("serialNumber", device.serialNumber)
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    fun stopSharingDevice(device: UsbDeviceInfo) {
        usbDeviceManager.setDeviceShared(device.id, false)
        // Check if there are any shared devices left to see if we should stop the service
        val anyShared = usbDeviceManager.enumerateRealDevices().any { it.isShared }
        if (!anyShared) {
            context.stopService(Intent(context, UsbServerService::class.java))
        }
    }
}
