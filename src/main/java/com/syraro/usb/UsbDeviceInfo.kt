/*
 * Holds one USB device's identity and its sharing state, shows the vendor and product IDs as hex,
 * and picks a display emoji from keywords in the device name. Only the permission and sharing
 * flags can change after construction.
 */
package com.syraro.usb

/**
 * USB Device model — represents a USB device detected by SyraRo
 */
data class UsbDeviceInfo(
    val id: Int,
    val busId: String = "1-1",
    val name: String,
    val vendorId: Int,
    val productId: Int,
    val manufacturer: String,
    val serialNumber: String,
    val deviceClass: String = "USB Device",
    val interfaceCount: Int = 1,
    val endpointCount: Int = 0,
    val endpointSummary: String = "EP0 Control",
    var hasPermission: Boolean = false,
    var isShared: Boolean = false
) {
    /**
     * Pads to at least four uppercase hex digits, e.g. 1234 gives "04D2".
     */
    val vidHex: String get() = "%04X".format(vendorId)
    val pidHex: String get() = "%04X".format(productId)

    /**
     * Branches are tested top to bottom on the lowercased name and the first match wins, so
     * "Camera Printer" gets the printer icon.
     */
    val icon: String get() = when {
        name.lowercase().let { it.contains("mantra") || it.contains("mfs") || it.contains("morpho") || it.contains("finger") || it.contains("biometric") } -> "👆"
        name.lowercase().let { it.contains("print") || it.contains("dcp") || it.contains("epson") || it.contains("brother") } -> "🖨️"
        // "cam" matches any name containing those letters, not just whole words.
        name.lowercase().let { it.contains("camera") || it.contains("cam") || it.contains("video") } -> "📷"
        name.lowercase().let { it.contains("storage") || it.contains("disk") || it.contains("flash") } -> "💾"
        else -> "🔌"
    }
}
