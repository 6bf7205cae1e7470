package com.syraro.usb

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * Enumerates real USB devices via UsbManager and provides stable bus IDs.
 *
 * - bus IDs are assigned on first sight and kept while the device stays attached
 * - permission is requested through Android's permission dialog
 */
class UsbDeviceManager(private val context: Context) {

    /**
     * Null when the USB service is unavailable; every method then returns an empty list, false or
     * null rather than throwing.
     */
    private val usbManager: UsbManager? =
        context.getSystemService(Context.USB_SERVICE) as? UsbManager

    /**
     * Bus IDs are kept in both directions: deviceBusIds maps device id to bus ID and
     * busIdToDeviceId maps back. Both are pruned together when a device detaches.
     */
    private val deviceBusIds = ConcurrentHashMap<Int, String>()
    private val busIdToDeviceId = ConcurrentHashMap<String, Int>()
    private val sharedDeviceIds = ConcurrentHashMap.newKeySet<Int>()

    fun enumerateRealDevices(): List<UsbDeviceInfo> {
        val manager = usbManager ?: return emptyList()
        val map = manager.deviceList ?: return emptyList()
        val devices = map.values

        // Mappings for detached devices are dropped before new IDs are handed out. A returning
        // device is then treated as new, and a shared flag does not carry over.
        val alive = devices.map { it.deviceId }.toSet()
        for ((deviceId, busId) in deviceBusIds.entries.toList()) {
            if (deviceId !in alive) {
                deviceBusIds.remove(deviceId)
                busIdToDeviceId.remove(busId)
                sharedDeviceIds.remove(deviceId)
            }
        }

        // A device seen for the first time gets a positional ID from deviceId order. Ids 1002 and
        // 1005 become "1-1" and "1-2"; a position whose ID another device still holds moves on to
        // the next free one. getOrPut keeps the ID of a device that is already known.
        val ordered = devices.sortedBy { it.deviceId }
        return ordered.mapIndexed { index, device ->
            val fallback = generateSequence(index + 1) { it + 1 }.map { "1-$it" }.first { it !in deviceBusIds.values }
            val busId = deviceBusIds.getOrPut(device.deviceId) {
                fallback.also { busIdToDeviceId[it] = device.deviceId }
            }.also { busIdToDeviceId[it] = device.deviceId }

            // A failing permission check counts as no permission instead of aborting the whole
            // enumeration.
            val hasPermission = runCatching { manager.hasPermission(device) }.getOrDefault(false)
            val productName = device.productName?.takeIf { it.isNotBlank() } ?: device.deviceName
            val manufacturer = device.manufacturerName?.takeIf { it.isNotBlank() } ?: "USB Device"
            // The serial is only read once permission is held. Otherwise it is an empty string.
            val serial = if (hasPermission) {
                runCatching { device.serialNumber ?: "" }.getOrDefault("")
            } else {
                ""
            }

            val interfaceInfo = UsbDescriptorParser.enumerateInterfaces(device)
            val endpointCount = interfaceInfo.sumOf { it.endpoints.size }
            val endpointSummary = interfaceInfo
                .flatMap { it.endpoints }
                .joinToString(", ") { ep -> "EP${ep.number} ${ep.directionLabel} (${ep.typeLabel})" }
                .ifEmpty { "EP0 Control" }

            UsbDeviceInfo(
                id = device.deviceId,
                busId = busId,
                name = productName,
                vendorId = device.vendorId,
                productId = device.productId,
                manufacturer = manufacturer,
                serialNumber = serial,
                deviceClass = UsbDescriptorParser.usbClassName(device.deviceClass),
                interfaceCount = device.interfaceCount,
                endpointCount = endpointCount,
                endpointSummary = endpointSummary,
                hasPermission = hasPermission,
                isShared = device.deviceId in sharedDeviceIds
            )
        }
    }

    fun hasPermission(deviceId: Int): Boolean {
        val manager = usbManager ?: return false
        val map = manager.deviceList ?: return false
        val device = map.values.firstOrNull { it.deviceId == deviceId } ?: return false
        return manager.hasPermission(device)
    }

    fun requestPermission(deviceId: Int): Boolean {
        val manager = usbManager ?: return false
        val map = manager.deviceList ?: return false
        val device = map.values.firstOrNull { it.deviceId == deviceId } ?: return false
        // From Android 12 on, a PendingIntent must declare its mutability. It is marked mutable
        // there, so the system can add the device and the grant to the result.
        val pendingFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE
        } else {
            0
        }
        // Limiting the broadcast to this package keeps the permission result inside the app.
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
        // Using deviceId as the request code gives each device its own PendingIntent, so one
        // request does not replace another's.
        val pending = PendingIntent.getBroadcast(context, deviceId, intent, pendingFlags)
        manager.requestPermission(device, pending)
        // True means the dialog was requested, not that permission was granted. The result arrives
        // as an ACTION_USB_PERMISSION broadcast.
        return true
    }

    fun setDeviceShared(deviceId: Int, shared: Boolean) {
        if (shared) sharedDeviceIds += deviceId else sharedDeviceIds.remove(deviceId)
    }

    fun isDeviceShared(deviceId: Int): Boolean = deviceId in sharedDeviceIds

    fun getRawDeviceByBusId(busId: String): UsbDevice? {
        val manager = usbManager ?: return null
        val map = manager.deviceList ?: return null
        val devices = map.values.toList()
        if (devices.isEmpty()) return null

        // The bus ID may arrive NUL-padded. Everything from the first NUL onward is cut off and
        // whitespace is trimmed.
        val normalizedBusId = busId.substringBefore('\u0000').trim()
        busIdToDeviceId[normalizedBusId]?.let { id ->
            devices.firstOrNull { it.deviceId == id }?.let { return it }
        }

        // Refreshes the mappings and then retries. The device list used here is still the snapshot
        // taken above.
        enumerateRealDevices()
        busIdToDeviceId[normalizedBusId]?.let { id ->
            devices.firstOrNull { it.deviceId == id }?.let { return it }
        }

        // Fall back to the positional "1-N" form in device-id order.
        val sortedIndex = normalizedBusId.substringAfter('-', "").toIntOrNull()?.minus(1)
        if (sortedIndex != null && sortedIndex in devices.indices) {
            val ordered = devices.sortedBy { it.deviceId }
            return ordered[sortedIndex].also { busIdToDeviceId[normalizedBusId] = it.deviceId }
        }
        // With exactly one device attached, any unresolved bus ID maps to it.
        return if (devices.size == 1) {
            devices.first().also { busIdToDeviceId[normalizedBusId] = it.deviceId }
        } else {
            null
        }
    }

    fun getRawDeviceById(deviceId: Int): UsbDevice? {
        val manager = usbManager ?: return null
        val map = manager.deviceList ?: return null
        return map.values.firstOrNull { it.deviceId == deviceId }
    }

    fun getBusIdForDevice(deviceId: Int): String {
        val kept = deviceBusIds[deviceId]
        enumerateRealDevices()
        // A detached device keeps the bus ID it had before the enumeration dropped it. Falls back
        // to "1-1" for a device that was never seen.
        return kept ?: deviceBusIds[deviceId] ?: "1-1"
    }

    fun openDevice(device: UsbDevice): UsbDeviceConnection? {
        val manager = usbManager ?: return null
        // The permission check comes first, so a missing grant returns null and is logged.
        if (!manager.hasPermission(device)) {
            Log.w("SYRARO_USB", "Permission denied opening USB device ${device.deviceName}")
            return null
        }
        return manager.openDevice(device)
    }

    companion object {
        const val ACTION_USB_PERMISSION = "com.syraro.usb.USB_PERMISSION"
    }
}
