/*
 * Runs decoded USB/IP requests against an Android USB connection and returns each outcome as a
 * TransferResult whose status is 0 or a negative errno. executeUrb turns away isochronous
 * requests, sends endpoint 0 to the control path, and looks up every other endpoint in endpointMap
 * by number and direction before dispatching bulk or interrupt work. The control path handles
 * SET_CONFIGURATION and SET_INTERFACE through interfaceManager instead of forwarding them, then
 * rebuilds endpointMap so later lookups see the new endpoints. Control transfers share one lock,
 * while each non-control endpoint address has its own lock. IN reads run in chunks with retries, a
 * time cap and a cancellation callback.
 */
package com.syraro.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

/**
 * Executes USB transfers (control, bulk, interrupt) from URB decoding.
 * Supports concurrent transfers across different endpoints.
 * Each endpoint has its own lock to prevent simultaneous access to the same
 * endpoint, while allowing concurrent access to different endpoints.
 */
class UsbTransferEngine(
    private val device: UsbDevice,
    private val connection: UsbDeviceConnection,
    private val interfaceManager: UsbInterfaceManager
) {

    // Endpoint lookup keyed by (endpoint number, direction: 0x80 = IN, 0 = OUT)
    @Volatile private var endpointMap = mapOf<Pair<Int, Int>, UsbEndpoint>()

    // Per-endpoint locks: each endpoint gets its own lock so concurrent
    // transfers to different endpoints don't block each other, but two
    // threads can never talk to the SAME endpoint simultaneously.
    private val endpointLocks = ConcurrentHashMap<Int, ReentrantLock>()

    // Separate lock for control transfers: one control transfer at a time.
    private val controlLock = ReentrantLock()

    init {
        // Builds the map at construction so lookups in executeUrb work before any
        // SET_CONFIGURATION or SET_INTERFACE request.
        rebuildEndpointMap()
    }

    /**
     * A new map replaces the old one whole, so endpoints of a previous configuration do not remain
     * and a transfer running meanwhile sees one map or the other. When two interface entries share
     * a number and direction, the later entry overwrites the earlier one.
     */
    fun rebuildEndpointMap() {
        val map = mutableMapOf<Pair<Int, Int>, UsbEndpoint>()
        for (i in 0 until device.interfaceCount) {
            val intf = device.getInterface(i)
            for (j in 0 until intf.endpointCount) {
                val ep = intf.getEndpoint(j)
                // The key's direction is the endpoint's own value, USB_DIR_IN or USB_DIR_OUT,
                // which is why executeUrb translates the USB/IP direction before it looks up a
                // key.
                map[Pair(ep.endpointNumber, ep.direction)] = ep
            }
        }
        endpointMap = map
    }

    private fun lockForEndpoint(epAddress: Int): ReentrantLock {
        // computeIfAbsent on a ConcurrentHashMap creates the lock atomically, so two threads
        // asking for the same address get the same lock. Keys are full addresses, so 0x81 (IN) and
        // 0x01 (OUT) lock separately. Locks are never removed.
        return endpointLocks.computeIfAbsent(epAddress) { ReentrantLock() }
    }

    /**
     * Process a single URB. Thread-safe: locks per endpoint.
     */
    fun executeUrb(
        direction: Int,
        epNumber: Int,
        transferBufLen: Int,
        numberOfPackets: Int,
        setup: ByteArray,
        outPayload: ByteArray,
        isCancelled: () -> Boolean = { false }
    ): TransferResult {
        // A positive packet count marks an isochronous request. It is refused with ENOSYS before
        // any lookup, and errorCount reports every packet as failed.
        if (numberOfPackets > 0) {
            return TransferResult(ENOSYS, 0, ByteArray(0), numberOfPackets)
        }

        if (epNumber == 0) {
            // Endpoint 0 goes to the control path in either direction and is serialized by
            // controlLock, not by a per-endpoint lock.
            return executeControlTransfer(direction, transferBufLen, setup, outPayload)
        }

        // Only USBIP_DIR_IN maps to USB_DIR_IN; any other direction value is treated as OUT.
        val endpointDirection = if (direction == USBIP_DIR_IN) UsbConstants.USB_DIR_IN else UsbConstants.USB_DIR_OUT
        val ep = endpointMap[Pair(epNumber, endpointDirection)]
            ?: return TransferResult(ENOENT, 0, ByteArray(0))

        when (ep.type) {
            UsbConstants.USB_ENDPOINT_XFER_ISOC -> {
                // An isochronous endpoint is refused by its type even when the request carries no
                // packet count.
                return TransferResult(ENOSYS, 0, ByteArray(0))
            }
            else -> {}
        }

        // Runs before the endpoint lock is taken, so the interface is prepared first and the wait
        // for the lock comes after.
        interfaceManager.ensureInterfaceForEndpoint(epNumber, endpointDirection)

        // Lock this specific endpoint — other endpoints can transfer concurrently
        val epLock = lockForEndpoint(ep.address)
        epLock.lock()
        try {
            return when (ep.type) {
                UsbConstants.USB_ENDPOINT_XFER_BULK ->
                    executeBulkTransfer(ep, direction, transferBufLen, outPayload, isCancelled)
                UsbConstants.USB_ENDPOINT_XFER_INT ->
                    executeInterruptTransfer(ep, direction, transferBufLen, outPayload, isCancelled)
                else -> TransferResult(ENOSYS, 0, ByteArray(0))
            }
        } finally {
            // Unlocking in finally releases the endpoint even if the transfer throws.
            epLock.unlock()
        }
    }

    private fun executeControlTransfer(
        direction: Int,
        transferBufLen: Int,
        setup: ByteArray,
        outPayload: ByteArray
    ): TransferResult {
        if (setup.size < 8) {
            // A setup packet shorter than 8 bytes cannot be parsed and is failed without taking
            // the lock.
            return TransferResult(EPIPE, 0, ByteArray(0))
        }
        controlLock.lock()
        try {
            val bmRequestType = setup[0].toInt() and 0xFF
            val bRequest = setup[1].toInt() and 0xFF
            // Fields are little-endian and masked to unsigned. For example, bytes 0x00, 0x02 give
            // wValue 0x0200.
            val wValue = (setup[2].toInt() and 0xFF) or ((setup[3].toInt() and 0xFF) shl 8)
            val wIndex = (setup[4].toInt() and 0xFF) or ((setup[5].toInt() and 0xFF) shl 8)
            val wLength = (setup[6].toInt() and 0xFF) or ((setup[7].toInt() and 0xFF) shl 8)

            // A standard SET_CONFIGURATION (type 0x00, request 0x09) is never forwarded. wValue
            // selects the configuration, all interfaces are claimed with force, and the map is
            // rebuilt before OK is reported with no data.
            if (bmRequestType == 0x00 && bRequest == 0x09) {
                interfaceManager.selectConfiguration(wValue)
                interfaceManager.claimAllInterfaces(force = true)
                rebuildEndpointMap()
                return TransferResult(STATUS_OK, 0, ByteArray(0))
            }

            if (bmRequestType == 0x01 && bRequest == 0x0B) {
                // For SET_INTERFACE, wIndex is the interface and wValue the alternate setting. The
                // rebuild picks up the endpoints of the chosen setting.
                interfaceManager.selectAlternateInterface(wIndex, wValue)
                rebuildEndpointMap()
                return TransferResult(STATUS_OK, 0, ByteArray(0))
            }

            if (bmRequestType == 0x80 && bRequest == 0x06) {
                // The high byte of wValue is the descriptor type and the low byte the index. For
                // example, 0x0302 means string descriptor 2.
                val descriptorType = (wValue shr 8) and 0xFF
                val descriptorIndex = wValue and 0xFF
                // wLength is used when positive, else transferBufLen, clamped to 0..65535.
                val bufSize = (if (wLength > 0) wLength else transferBufLen).coerceIn(0, 0xFFFF)
                // The array has at least 64 bytes, but only bufSize is requested, so extra room is
                // never filled.
                val buf = ByteArray(maxOf(bufSize, 64))

                // This request uses a 300 ms timeout instead of DEFAULT_CONTROL_TIMEOUT_MS, so a
                // failing device request falls back to the parser quickly.
                val len = connection.controlTransfer(
                    bmRequestType, bRequest, wValue, wIndex,
                    buf, bufSize, 300
                )

                // A zero or negative length falls back to the parser for types 1, 2 and 3. Any
                // other type drops to the generic path below, which sends the request again.
                if (len > 0) {
                    return TransferResult(STATUS_OK, len, buf.copyOf(len))
                }

                // Fallback to manual descriptor parsing
                if (descriptorType == 0x01) {
                    val desc = UsbDescriptorParser.getDeviceDescriptorBytes(device, connection)
                    // The reply is cut to the requested size. A request of 9 bytes for the
                    // standard 18-byte device descriptor returns 9.
                    val copyLen = minOf(bufSize, desc.size)
                    return TransferResult(STATUS_OK, copyLen, desc.copyOfRange(0, copyLen))
                }
                if (descriptorType == 0x02) {
                    val desc = UsbDescriptorParser.getConfigurationDescriptorBytes(
                        device, connection, descriptorIndex
                    )
                    val copyLen = minOf(bufSize, desc.size)
                    return TransferResult(STATUS_OK, copyLen, desc.copyOfRange(0, copyLen))
                }
                if (descriptorType == 0x03) {
                    // For string descriptors, wIndex is passed as the language ID.
                    val desc = UsbDescriptorParser.getStringDescriptorBytes(
                        device, descriptorIndex, wIndex
                    )
                    val copyLen = minOf(bufSize, desc.size)
                    return TransferResult(STATUS_OK, copyLen, desc.copyOfRange(0, copyLen))
                }
            }

            // Uses the same length rule as GET_DESCRIPTOR: wLength first, transferBufLen when it
            // is zero.
            val effectiveLen = (if (wLength > 0) wLength else transferBufLen).coerceIn(0, 0xFFFF)

            // The branch follows the URB direction, not the direction bit in bmRequestType.
            if (direction == USBIP_DIR_IN) {
                val buf = ByteArray(maxOf(effectiveLen, 64))
                val len = connection.controlTransfer(
                    bmRequestType, bRequest, wValue, wIndex,
                    buf, effectiveLen, DEFAULT_CONTROL_TIMEOUT_MS
                )
                // A zero-length reply counts as success here, unlike the GET_DESCRIPTOR branch,
                // which falls back on zero.
                return if (len >= 0) {
                    TransferResult(STATUS_OK, len, buf.copyOf(len))
                } else {
                    TransferResult(EPIPE, 0, ByteArray(0))
                }
            } else {
                // OUT sends the whole outPayload whatever wLength says, and returns no data.
                val len = connection.controlTransfer(
                    bmRequestType, bRequest, wValue, wIndex,
                    outPayload, outPayload.size, DEFAULT_CONTROL_TIMEOUT_MS
                )
                return if (len >= 0) {
                    TransferResult(STATUS_OK, len, ByteArray(0))
                } else {
                    TransferResult(EPIPE, 0, ByteArray(0))
                }
            }
        } finally {
            // The finally block also covers the early returns of the handled configuration,
            // interface and descriptor requests.
            controlLock.unlock()
        }
    }

    private fun executeBulkTransfer(
        ep: UsbEndpoint,
        direction: Int,
        transferBufLen: Int,
        outPayload: ByteArray,
        isCancelled: () -> Boolean = { false }
    ): TransferResult {
        if (direction == USBIP_DIR_IN) {
            val bufSize = maxOf(transferBufLen, maxOf(ep.maxPacketSize, 64))
            // Because bufSize is never below transferBufLen, a positive transferBufLen becomes the
            // target as is. Otherwise the target is max(maxPacketSize, 64), so 0 with 512-byte
            // packets reads up to 512.
            val targetLen = if (transferBufLen > 0) minOf(transferBufLen, bufSize) else bufSize
            if (targetLen == 0) {
                return TransferResult(STATUS_OK, 0, ByteArray(0))
            }
            val packetSize = ep.maxPacketSize.coerceAtLeast(64)
            // The buffer starts at 16 packets at most. With 512-byte packets and a 65536 target it
            // starts at 8192 and grows only as data arrives.
            var buf = ByteArray(minOf(targetLen, packetSize * 16))
            var totalRead = 0
            val bulkReadTimeoutMs = 1500 // 1.5 s per read attempt
            val maxDurationMs = 20_000   // 20 s total safety cap
            val startTime = System.currentTimeMillis()

            while (totalRead < targetLen) {
                // On cancellation, return partial data immediately.
                if (isCancelled()) {
                    val data = if (totalRead > 0) buf.copyOf(totalRead) else ByteArray(0)
                    return TransferResult(ECONNRESET, totalRead, data)
                }

                if (totalRead == buf.size) {
                    // When full, the buffer doubles but never past targetLen. Long math keeps the
                    // doubling from overflowing Int.
                    buf = buf.copyOf(minOf(targetLen.toLong(), buf.size.toLong() * 2).toInt())
                }
                val remaining = targetLen - totalRead
                val readStart = System.nanoTime()
                // Each read writes at offset totalRead and asks for no more than the remaining
                // target or the free space in the buffer.
                val len = connection.bulkTransfer(
                    ep, buf, totalRead, minOf(remaining, buf.size - totalRead), bulkReadTimeoutMs
                )

                when {
                    len > 0 -> {
                        // With 512-byte packets and 4096 remaining, a 100-byte read ends the loop.
                        // A 1024-byte read is a whole number of packets, so reading goes on.
                        totalRead += len
                        // Short packet indicates end of transfer.
                        if (len < remaining && len % packetSize != 0) break
                    }
                    len == 0 && targetLen == 0 -> break
                    else -> {
                        // A read that ran out its timeout found no data: keep retrying until data
                        // arrives or the time cap is hit. One that failed sooner is a device error
                        // (a stall, an unplug).
                        if (totalRead > 0) break
                        // Elapsed time is in milliseconds. A failure that returns well before the
                        // 1.5 s timeout with nothing read yet ends the call with EPIPE.
                        if (len < 0 && (System.nanoTime() - readStart) / 1_000_000 < bulkReadTimeoutMs) {
                            return TransferResult(EPIPE, 0, ByteArray(0))
                        }
                    }
                }

                // Safety cap to prevent infinite stalling.
                if (System.currentTimeMillis() - startTime >= maxDurationMs) break
            }

            // Nothing read means the loop ended by the time cap or cancellation. Cancellation is
            // checked again so it reports ECONNRESET rather than ETIMEDOUT.
            if (totalRead == 0) {
                if (isCancelled()) {
                    return TransferResult(ECONNRESET, 0, ByteArray(0))
                }
                // Nothing was read: report a timeout.
                return TransferResult(ETIMEDOUT, 0, ByteArray(0))
            }
            // Trims the grown buffer to exactly the bytes received.
            val data = buf.copyOf(totalRead)
            return TransferResult(STATUS_OK, totalRead, data)
        } else {
            // OUT is a single call with the whole payload and a 30 s timeout. It does not check
            // cancellation, and the reported length is what the call returns.
            val len = connection.bulkTransfer(
                ep, outPayload, outPayload.size, DEFAULT_BULK_TIMEOUT_MS
            )
            return if (len >= 0) {
                TransferResult(STATUS_OK, len, ByteArray(0))
            } else {
                TransferResult(EPIPE, 0, ByteArray(0))
            }
        }
    }

    /**
     * Mirrors the bulk path step for step: the same target sizing, buffer growth, short-packet
     * end, early-error rule, cancellation and 20 s cap. It uses the same connection call, with
     * interrupt endpoints.
     */
    private fun executeInterruptTransfer(
        ep: UsbEndpoint,
        direction: Int,
        transferBufLen: Int,
        outPayload: ByteArray,
        isCancelled: () -> Boolean = { false }
    ): TransferResult {
        if (direction == USBIP_DIR_IN) {
            // Same chunked-read strategy as bulk.
            val bufSize = maxOf(transferBufLen, maxOf(ep.maxPacketSize, 64))
            val targetLen = if (transferBufLen > 0) minOf(transferBufLen, bufSize) else bufSize
            if (targetLen == 0) {
                return TransferResult(STATUS_OK, 0, ByteArray(0))
            }
            val packetSize = ep.maxPacketSize.coerceAtLeast(64)
            var buf = ByteArray(minOf(targetLen, packetSize * 16))
            var totalRead = 0
            val intReadTimeoutMs = 1500 // 1.5 s per read attempt
            val maxDurationMs = 20_000
            val startTime = System.currentTimeMillis()

            while (totalRead < targetLen) {
                if (isCancelled()) {
                    val data = if (totalRead > 0) buf.copyOf(totalRead) else ByteArray(0)
                    return TransferResult(ECONNRESET, totalRead, data)
                }

                if (totalRead == buf.size) {
                    buf = buf.copyOf(minOf(targetLen.toLong(), buf.size.toLong() * 2).toInt())
                }
                val remaining = targetLen - totalRead
                val readStart = System.nanoTime()
                val len = connection.bulkTransfer(
                    ep, buf, totalRead, minOf(remaining, buf.size - totalRead), intReadTimeoutMs
                )
                if (len > 0) {
                    totalRead += len
                    if (len < remaining && len % packetSize != 0) break
                } else if (len == 0 && targetLen == 0) {
                    break
                } else {
                    if (totalRead > 0) break
                    if (len < 0 && (System.nanoTime() - readStart) / 1_000_000 < intReadTimeoutMs) {
                        return TransferResult(EPIPE, 0, ByteArray(0))
                    }
                }
                if (System.currentTimeMillis() - startTime >= maxDurationMs) break
            }

            if (totalRead == 0) {
                if (isCancelled()) {
                    return TransferResult(ECONNRESET, 0, ByteArray(0))
                }
                return TransferResult(ETIMEDOUT, 0, ByteArray(0))
            }
            val data = buf.copyOf(totalRead)
            return TransferResult(STATUS_OK, totalRead, data)
        } else {
            val len = connection.bulkTransfer(
                ep, outPayload, outPayload.size, DEFAULT_BULK_TIMEOUT_MS
            )
            return if (len >= 0) {
                TransferResult(STATUS_OK, len, ByteArray(0))
            } else {
                TransferResult(EPIPE, 0, ByteArray(0))
            }
        }
    }

    /**
     * status is STATUS_OK or a negative errno. data is filled only for IN transfers, and
     * errorCount is set only when isochronous packets are refused.
     */
    data class TransferResult(
        val status: Int,
        val actualLength: Int,
        val data: ByteArray,
        val errorCount: Int = 0
    )

    companion object {
        /**
         * USB/IP direction codes, distinct from UsbConstants' 0x80 and 0 endpoint directions.
         */
        const val USBIP_DIR_OUT = 0
        const val USBIP_DIR_IN = 1
        // Errno values for URB status codes
        const val ENOENT = -2
        /**
         * Linux errno values, negated, used as URB status codes.
         */
        const val EPIPE = -32
        const val ETIMEDOUT = -110
        const val EIO = -5
        const val EOVERFLOW = -75
        const val ENODEV = -19
        const val ENOSYS = -38
        /** Connection reset / URB cancelled (Linux ECONNRESET). */
        const val ECONNRESET = -104

        /**
         * Apply to generic control transfers and to bulk or interrupt OUT. IN reads on those
         * endpoints use their own 1.5 s per-read timeout instead.
         */
        const val DEFAULT_CONTROL_TIMEOUT_MS = 30000
        const val DEFAULT_BULK_TIMEOUT_MS = 30000
        const val STATUS_OK = 0
    }
}
