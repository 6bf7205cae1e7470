/*
 * Turns what Android exposes about a USB device into the bytes a USB/IP client expects: the
 * 18-byte device descriptor, configuration and string descriptors, and the usbip device record
 * with an optional interface list. The raw descriptors of an open UsbDeviceConnection are used
 * when they pass a type check. Otherwise equivalent bytes are rebuilt from the fields of
 * UsbDevice, UsbConfiguration, UsbInterface and UsbEndpoint. USB descriptors are little-endian
 * while the usbip record is big-endian, so 16-bit fields are read with le16 and written again with
 * putShort. enumerateInterfaces and usbClassName produce text labels.
 */
package com.syraro.usb

import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads and builds the standard USB descriptors (USB 2.0, chapter 9) and the usbip_usb_device
 * records of the USB/IP protocol.
 */
@Suppress("MagicNumber")
object UsbDescriptorParser {

    /**
     * Labels for one endpoint, e.g. number 1, "IN", "Bulk".
     */
    class EndpointInfo(val number: Int, val directionLabel: String, val typeLabel: String)

    class InterfaceInfo(val endpoints: List<EndpointInfo>)

    /**
     * bLength of a standard device descriptor; the descriptor's last field, bNumConfigurations, is
     * at offset 17.
     */
    private const val DEVICE_DESCRIPTOR_LENGTH = 18
    /**
     * 256-byte path + 32-byte bus id + three 4-byte ints + three 2-byte shorts + six single bytes
     * = 312.
     */
    private const val USBIP_DEVICE_RECORD_LENGTH = 312

    // usbip speed values (enum usb_device_speed)
    private const val USB_SPEED_FULL = 2
    private const val USB_SPEED_HIGH = 3
    private const val USB_SPEED_SUPER = 5

    /**
     * Lists every interface of the device, alternate settings included, unlike the counts used in
     * the usbip record; a type other than control, isochronous or bulk is labelled Interrupt.
     */
    fun enumerateInterfaces(device: UsbDevice): List<InterfaceInfo> =
        (0 until device.interfaceCount).map { i ->
            val intf = device.getInterface(i)
            InterfaceInfo((0 until intf.endpointCount).map { j ->
                val ep = intf.getEndpoint(j)
                val type = when (ep.type) {
                    UsbConstants.USB_ENDPOINT_XFER_CONTROL -> "Control"
                    UsbConstants.USB_ENDPOINT_XFER_ISOC -> "Isochronous"
                    UsbConstants.USB_ENDPOINT_XFER_BULK -> "Bulk"
                    else -> "Interrupt"
                }
                EndpointInfo(ep.endpointNumber, if (ep.direction == UsbConstants.USB_DIR_IN) "IN" else "OUT", type)
            })
        }

    /**
     * A code with no entry is shown in hex, e.g. 0x04 gives "Class 0x04".
     */
    fun usbClassName(classCode: Int): String = when (classCode) {
        0x00 -> "USB Device"
        0x01 -> "Audio"
        0x02 -> "Communications"
        0x03 -> "HID"
        0x05 -> "Physical"
        0x06 -> "Image"
        0x07 -> "Printer"
        0x08 -> "Mass Storage"
        0x09 -> "Hub"
        0x0A -> "CDC Data"
        0x0B -> "Smart Card"
        0x0D -> "Content Security"
        0x0E -> "Video"
        0x0F -> "Personal Healthcare"
        0x10 -> "Audio/Video"
        0xDC -> "Diagnostic"
        0xE0 -> "Wireless Controller"
        0xEF -> "Miscellaneous"
        0xFE -> "Application Specific"
        0xFF -> "Vendor Specific"
        else -> "Class 0x%02X".format(classCode)
    }

    /**
     * The usbip_usb_device record (big-endian), taken from the device descriptor; isInterfaceList
     * appends the usbip_usb_interface entries that OP_REP_DEVLIST carries and OP_REP_IMPORT does not.
     */
    fun buildUsbIpDeviceRecord(
        device: UsbDevice,
        connection: UsbDeviceConnection?,
        busNum: Int,
        devNum: Int,
        busId: String,
        isInterfaceList: Boolean
    ): ByteArray {
        // Both sources yield exactly 18 bytes, so the fixed offsets used below are always in
        // range.
        val desc = getDeviceDescriptorBytes(device, connection)
        val interfaces = firstConfigurationInterfaces(device)
        // bcdUSB decides the speed, e.g. 0x0210 gives high (3) and 0x0110 full (2); a rebuilt
        // descriptor always holds 0x0200 and so reports high speed.
        val bcdUsb = le16(desc, 2)
        val speed = when {
            bcdUsb >= 0x0300 -> USB_SPEED_SUPER
            bcdUsb >= 0x0200 -> USB_SPEED_HIGH
            else -> USB_SPEED_FULL
        }
        // With the interface list each interface adds 4 bytes, e.g. 3 interfaces give 312 + 12 =
        // 324.
        val size = USBIP_DEVICE_RECORD_LENGTH + if (isInterfaceList) interfaces.size * 4 else 0
        val buf = ByteBuffer.allocate(size).order(ByteOrder.BIG_ENDIAN)
        // The device path is cut or zero-padded to exactly 256 bytes, so the fields after it keep
        // their offsets.
        buf.put(fixed(device.deviceName, 256))
        buf.put(fixed(busId, 32))
        buf.putInt(busNum)
        buf.putInt(devNum)
        buf.putInt(speed)
        // idVendor, idProduct and bcdDevice are read little-endian from the descriptor and written
        // big-endian, e.g. bytes 09 12 become 12 09 for 0x1209.
        buf.putShort(le16(desc, 8).toShort())
        buf.putShort(le16(desc, 10).toShort())
        buf.putShort(le16(desc, 12).toShort())
        // bDeviceClass, bDeviceSubClass and bDeviceProtocol sit at descriptor offsets 4 to 6.
        buf.put(desc[4])
        buf.put(desc[5])
        buf.put(desc[6])
        // The first configuration's id serves as the configuration value, or 1 when the device
        // lists none.
        buf.put((if (device.configurationCount > 0) device.getConfiguration(0).id else 1).toByte())
        // bNumConfigurations from the descriptor.
        buf.put(desc[17])
        // Counts interface numbers only once, as both interface helpers drop alternate settings.
        buf.put(interfaces.size.toByte())
        if (isInterfaceList) {
            for (intf in interfaces) {
                buf.put(intf.interfaceClass.toByte())
                buf.put(intf.interfaceSubclass.toByte())
                buf.put(intf.interfaceProtocol.toByte())
                // Fourth byte of each 4-byte interface entry, left zero.
                buf.put(0)
            }
        }
        return buf.array()
    }

    /**
     * Raw bytes are used only when at least 18 are present and byte 1 holds the device descriptor
     * type 0x01; the copy drops whatever follows the device descriptor.
     */
    fun getDeviceDescriptorBytes(device: UsbDevice, connection: UsbDeviceConnection?): ByteArray {
        val raw = connection?.rawDescriptors
        if (raw != null && raw.size >= DEVICE_DESCRIPTOR_LENGTH && raw[1].toInt() == 0x01) {
            return raw.copyOf(DEVICE_DESCRIPTOR_LENGTH)
        }
        // Rebuilt in descriptor order with bcdUSB 0x0200 and a control packet size of 64; the
        // string indexes 1, 2 and 3 match getStringDescriptorBytes, and 0 stands for a string the
        // device does not report.
        val out = ByteArrayOutputStream()
        out.write(DEVICE_DESCRIPTOR_LENGTH)
        out.write(0x01)
        putLe16(out, 0x0200)
        out.write(device.deviceClass)
        out.write(device.deviceSubclass)
        out.write(device.deviceProtocol)
        out.write(64)
        putLe16(out, device.vendorId)
        putLe16(out, device.productId)
        putLe16(out, bcdDevice(device.version))
        out.write(if (device.manufacturerName.isNullOrEmpty()) 0 else 1)
        out.write(if (device.productName.isNullOrEmpty()) 0 else 2)
        out.write(if (serialOf(device).isNullOrEmpty()) 0 else 3)
        out.write(device.configurationCount)
        return out.toByteArray()
    }

    /**
     * Returns configuration number index as a full descriptor set: header, then each interface
     * with its endpoints. Raw bytes are preferred, otherwise the set is rebuilt.
     */
    fun getConfigurationDescriptorBytes(device: UsbDevice, connection: UsbDeviceConnection?, index: Int): ByteArray {
        val raw = connection?.rawDescriptors
        if (raw != null && raw.size > DEVICE_DESCRIPTOR_LENGTH) {
            // usbfs gives the device descriptor followed by each configuration's full descriptor set
            var offset = DEVICE_DESCRIPTOR_LENGTH
            var current = 0
            // Each configuration set starts with type 0x02 and carries its full length at offset
            // 2, so the walk hops by wTotalLength, e.g. a 32-byte first set is raw[18 until 50];
            // the walk stops at the first block that is not a configuration.
            while (offset + 4 <= raw.size && raw[offset + 1].toInt() == 0x02) {
                val total = le16(raw, offset + 2)
                if (current == index) return raw.copyOfRange(offset, minOf(raw.size, offset + total))
                offset += total
                current++
            }
        }
        // An index past the device's configurations yields an empty array.
        if (index !in 0 until device.configurationCount) return ByteArray(0)
        val config = device.getConfiguration(index)
        val body = ByteArrayOutputStream()
        for (i in 0 until config.interfaceCount) {
            val intf = config.getInterface(i)
            // A 9-byte interface descriptor for every interface, alternate settings included, with
            // no interface string.
            body.write(byteArrayOf(9, 0x04, intf.id.toByte(), intf.alternateSetting.toByte(), intf.endpointCount.toByte(),
                intf.interfaceClass.toByte(), intf.interfaceSubclass.toByte(), intf.interfaceProtocol.toByte(), 0))
            for (j in 0 until intf.endpointCount) {
                val ep = intf.getEndpoint(j)
                // A 7-byte endpoint descriptor: address, attributes, 16-bit packet size, interval.
                body.write(byteArrayOf(7, 0x05, ep.address.toByte(), ep.attributes.toByte()))
                putLe16(body, ep.maxPacketSize)
                body.write(ep.interval)
            }
        }
        val out = ByteArrayOutputStream()
        out.write(9)
        out.write(0x02)
        // wTotalLength covers the header too, e.g. one interface with two endpoints gives 9 + 9 +
        // 2 × 7 = 32.
        putLe16(out, 9 + body.size())
        // bNumInterfaces counts interface numbers, not alternate settings.
        out.write(interfacesOf(config).size)
        out.write(config.id)
        out.write(0)
        // Bit 7 is always set; 0x40 marks self-powered and 0x20 remote wakeup, e.g. a self-powered
        // device without wakeup gives 0xC0.
        out.write(0x80 or (if (config.isSelfPowered) 0x40 else 0) or (if (config.isRemoteWakeup) 0x20 else 0))
        // maxPower is in mA and the descriptor counts 2 mA units, e.g. 500 mA gives 250.
        out.write(config.maxPower / 2)
        body.writeTo(out)
        return out.toByteArray()
    }

    /** String 0 is the language list (US English); 1, 2 and 3 are manufacturer, product and serial. */
    fun getStringDescriptorBytes(device: UsbDevice, index: Int, langId: Int): ByteArray {
        if (index == 0) return byteArrayOf(4, 0x03, 0x09, 0x04)
        val text = when (index) {
            1 -> device.manufacturerName
            2 -> device.productName
            3 -> serialOf(device)
            else -> null
        } ?: return ByteArray(0)
        val utf16 = text.toByteArray(Charsets.UTF_16LE)
        // bLength counts the two header bytes, e.g. "Hub" is 6 UTF-16 bytes and gives a length of
        // 8.
        return byteArrayOf((2 + utf16.size).toByte(), 0x03) + utf16
    }

    /**
     * Without any configuration the device's own interface list is used, again keeping only
     * alternate setting 0.
     */
    private fun firstConfigurationInterfaces(device: UsbDevice): List<UsbInterface> =
        if (device.configurationCount > 0) {
            interfacesOf(device.getConfiguration(0))
        } else {
            (0 until device.interfaceCount).map { device.getInterface(it) }.filter { it.alternateSetting == 0 }
        }

    // Alternate settings are listed as interfaces of their own: count each interface number once
    private fun interfacesOf(config: UsbConfiguration): List<UsbInterface> =
        (0 until config.interfaceCount).map { config.getInterface(it) }.filter { it.alternateSetting == 0 }

    // Reading the serial needs the USB permission; without it there is none to give
    private fun serialOf(device: UsbDevice): String? = try { device.serialNumber } catch (e: SecurityException) { null }

    // "1.00" -> 0x0100, the BCD form of the release number
    private fun bcdDevice(version: String?): Int {
        // e.g. "2.1" gives "02" + "10" = 0x0210; a null or unparsable version gives 0.
        val parts = version.orEmpty().split('.')
        return (parts[0].padStart(2, '0').takeLast(2) + parts.getOrElse(1) { "" }.padEnd(2, '0').take(2)).toIntOrNull(16) ?: 0
    }

    /**
     * e.g. "1-1" in 32 bytes is its 3 ASCII bytes followed by 29 zero bytes.
     */
    private fun fixed(text: String, length: Int): ByteArray = text.toByteArray(Charsets.US_ASCII).copyOf(length)

    /**
     * Masks each byte with 0xFF so a negative byte does not spread its sign into the result.
     */
    private fun le16(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xFF) or ((bytes[offset + 1].toInt() and 0xFF) shl 8)

    private fun putLe16(out: ByteArrayOutputStream, value: Int) {
        out.write(value and 0xFF)
        out.write((value shr 8) and 0xFF)
    }
}
