/*
 * Runs a USB/IP server over TCP that lists the phone's attached USB devices and hands one at a
 * time, per connection, to a remote client. start() accepts connections on a background scope, and
 * each connection is routed by its first op header either to a one-shot device list reply or to an
 * import. An import opens and claims the device, then runUrbLoop reads URB commands and runs each
 * in its own coroutine, while writes share one lock. activeImports maps bus IDs to import sockets,
 * so stop(), notifyDeviceDetached() and a newer import can close a session by closing its socket.
 */
package com.syraro.usb

import android.content.Context
import android.hardware.usb.UsbDevice
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

@Suppress("MagicNumber")
class UsbIpServer(
    private val context: Context,
    private val deviceManager: UsbDeviceManager = UsbDeviceManager(context)
) {
    /**
     * Op codes, URB commands and the default port follow the USB/IP wire protocol, where requests
     * and replies differ in the high bit of the op code.
     */
    companion object {
        const val USBIP_VERSION = 0x0111
        const val OP_REQ_IMPORT = 0x8003
        const val OP_REP_IMPORT = 0x0003
        const val OP_REQ_DEVLIST = 0x8005
        const val OP_REP_DEVLIST = 0x0005
        const val USBIP_CMD_SUBMIT = 0x0001
        const val USBIP_RET_SUBMIT = 0x0003
        const val USBIP_CMD_UNLINK = 0x0002
        const val USBIP_RET_UNLINK = 0x0004
        const val USBIP_PORT = 3240
    }

    @Volatile private var serverSocket: ServerSocket? = null
    /**
     * SupervisorJob keeps one failing client or URB coroutine from cancelling the accept loop or
     * other sessions.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    @Volatile var isRunning = false
        private set
    /**
     * Keyed by bus ID; only sockets whose import has opened the device are held here.
     */
    private val activeImports = ConcurrentHashMap<String, Socket>()
    
    /**
     * -1, or any value of 0 or below, means no device is targeted, and isExported then ignores it.
     */
    @Volatile
    var targetDeviceId: Int = -1

    @Volatile
    var targetVid: Int = -1

    @Volatile
    var targetPid: Int = -1

    /**
     * A positive deviceId is also marked shared, so the sharing filter in isExported starts hiding
     * every other device unless targetVid and targetPid also match it.
     */
    fun configure(deviceId: Int, vid: Int, pid: Int) {
        this.targetDeviceId = deviceId
        this.targetVid = vid
        this.targetPid = pid
        if (deviceId > 0) {
            deviceManager.setDeviceShared(deviceId, true)
        }
    }

    /**
     * Returns at once; the socket is opened and served on the IO scope, so bind errors are only
     * logged.
     */
    fun start(port: Int = USBIP_PORT) {
        if (isRunning) return
        isRunning = true
        scope.launch {
            try {
                // Backlog of 64 pending connections and 256 KiB receive buffers for bulk URB
                // traffic.
                val socket = ServerSocket(port, 64).apply {
                    reuseAddress = true
                    receiveBufferSize = 262144
                }
                serverSocket = socket
                // A stop() that came before the line above found no socket to close
                if (!isRunning) socket.close()
                Log.i("SYRARO_USBIP", "Real USB/IP Server v0x0111 listening on TCP port $port")
                
                // stop() closes the socket, which makes accept() throw; the catch below logs only
                // if the server was still meant to run.
                while (isRunning) {
                    val client = serverSocket?.accept() ?: break
                    client.apply {
                        tcpNoDelay = true
                        keepAlive = true
                        sendBufferSize = 262144
                        receiveBufferSize = 262144
                    }
                    // Each client gets its own coroutine, so a long import session does not block
                    // new connections.
                    scope.launch { handleClient(client) }
                }
            } catch (e: Exception) {
                if (isRunning) Log.e("SYRARO_USBIP", "USB/IP accept loop error: ${e.message}")
            } finally {
                // Clears the flag on any exit, so a later start() can bind again.
                isRunning = false
            }
        }
    }

    /**
     * Closing the sockets first is what ends sessions: the URB loops are blocked in socket reads
     * that coroutine cancellation alone would not interrupt.
     */
    fun stop() {
        isRunning = false
        activeImports.values.forEach { 
            try { it.close() } catch (ignore: Exception) {} 
        }
        activeImports.clear()
        try {
            serverSocket?.close()
        } catch (ignore: Exception) {}
        serverSocket = null
        // Cancels the accept loop, client handlers and, through their parent link, each import's
        // urbJobs.
        scope.coroutineContext.cancelChildren()
    }

    /**
     * Called when a USB device is physically unplugged from the phone.
     * Closes any active USB/IP socket session associated with the departing device.
     */
    fun notifyDeviceDetached(deviceId: Int) {
        // The bus ID is looked up before the device is unshared, and closing the socket makes the
        // session's blocked read throw, so handleImport's finally releases the device.
        val busId = deviceManager.getBusIdForDevice(deviceId)
        deviceManager.setDeviceShared(deviceId, false)
        val socket = activeImports.remove(busId)
        if (socket != null) {
            Log.i("SYRARO_USBIP", "Closing active USB/IP import for detached OTG device $busId")
            try { socket.close() } catch (ignore: Exception) {}
        }
    }

    /**
     * A device is listed only if permission is already granted, it passes isExported, and its raw
     * UsbDevice can still be found.
     */
    private fun getExportableDevices(): List<Pair<UsbDeviceInfo, UsbDevice>> {
        val parsed = deviceManager.enumerateRealDevices()
        val result = mutableListOf<Pair<UsbDeviceInfo, UsbDevice>>()
        for (info in parsed) {
            if (!info.hasPermission) continue
            // Example: with devices 4 (shared) and 6 (not shared) and no target, anyShared is true
            // and only 4 is listed; with neither shared and no target, both are listed.
            if (isExported(info.isShared, info.id, info.vendorId, info.productId, parsed.any { it.isShared })) {
                val raw = deviceManager.getRawDeviceById(info.id)
                if (raw != null) result.add(info to raw)
            }
        }
        return result
    }

    // The sharing filter of the device list and of imports: while a device is shared or targeted,
    // no other device is exported
    private fun isExported(shared: Boolean, deviceId: Int, vendorId: Int, productId: Int, anyShared: Boolean): Boolean {
        // Example: targetDeviceId 5, targetVid 0x1234 and targetPid 0x0001, device 7 with that
        // vendor and product is exported while device 8 with another vendor is not.
        val filterApplies = targetDeviceId > 0 || anyShared
        return !filterApplies || shared || deviceId == targetDeviceId || (targetVid > 0 && vendorId == targetVid && productId == targetPid)
    }

    @Suppress("NestedBlockDepth")
    private fun handleClient(socket: Socket) {
        try {
            val input = socket.getInputStream()
            val output = socket.getOutputStream()

            // Read 8-byte Op Request Header
            val headerBytes = ByteArray(8)
            // Header layout is version, op code (two big-endian 16-bit fields) then a 32-bit
            // status; the masks keep codes above 0x7FFF positive.
            readExact(input, headerBytes)
            val buffer = ByteBuffer.wrap(headerBytes).order(ByteOrder.BIG_ENDIAN)
            
            val version = buffer.getShort().toInt() and 0xFFFF
            val code = buffer.getShort().toInt() and 0xFFFF
            buffer.getInt() // status, unused in requests

            if (version != USBIP_VERSION) {
                Log.w("SYRARO_USBIP", "Unsupported USB/IP protocol version: 0x${version.toString(16)}")
                socket.close()
                return
            }

            when (code) {
                // A device list ends the connection once the reply is written; an import keeps it
                // open until runUrbLoop returns.
                OP_REQ_DEVLIST -> handleDevList(output)
                OP_REQ_IMPORT -> handleImport(input, output, socket)
                else -> {
                    Log.w("SYRARO_USBIP", "Unsupported USB/IP op code: 0x${code.toString(16)}")
                    socket.close()
                }
            }
        } catch (e: EOFException) {
            // Client closed connection gracefully
        } catch (e: Exception) {
            Log.w("SYRARO_USBIP", "Client session closed: ${e.message}")
        } finally {
            // Closing here also ends an import whose loop broke on an unknown command.
            try { socket.close() } catch (ignore: Exception) {}
        }
    }

    private fun handleDevList(output: OutputStream) {
        val devices = getExportableDevices()
        // Empty reply is the 12-byte header alone: version, op code, status 0 and a device count
        // of 0.
        if (devices.isEmpty()) {
            val repBuffer = ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN)
            repBuffer.putShort(USBIP_VERSION.toShort())
            repBuffer.putShort(OP_REP_DEVLIST.toShort())
            repBuffer.putInt(0) // status
            repBuffer.putInt(0) // numExportedDevices
            output.write(repBuffer.array())
            output.flush()
            return
        }

        val records = mutableListOf<ByteArray>()
        for ((index, pair) in devices.withIndex()) {
            val (info, raw) = pair
            // The device number is the part of the bus ID after the first dash: "1-3" gives 3;
            // without a dash, or when that part is not a number, the 1-based list position is
            // used.
            val devNum = info.busId.substringAfter('-', (index + 1).toString()).toIntOrNull() ?: (index + 1)
            val record = UsbDescriptorParser.buildUsbIpDeviceRecord(
                device = raw,
                connection = null,
                busNum = 1,
                devNum = devNum,
                busId = info.busId,
                isInterfaceList = true
            )
            records.add(record)
        }

        val recordsSize = records.sumOf { it.size }
        // 12 header bytes plus all records, each built with its interface list, so the buffer is
        // filled exactly.
        val repBuffer = ByteBuffer.allocate(12 + recordsSize).order(ByteOrder.BIG_ENDIAN)
        repBuffer.putShort(USBIP_VERSION.toShort())
        repBuffer.putShort(OP_REP_DEVLIST.toShort())
        repBuffer.putInt(0) // status
        repBuffer.putInt(records.size)

        for (rec in records) {
            repBuffer.put(rec)
        }

        output.write(repBuffer.array())
        output.flush()
    }

    private fun handleImport(input: InputStream, output: OutputStream, socket: Socket) {
        val busIdBytes = ByteArray(32)
        readExact(input, busIdBytes)
        // The bus ID field is a fixed 32 bytes and is cut at its first NUL, so "1-2" padded with
        // zeros becomes "1-2".
        val requestedBusId = String(busIdBytes, Charsets.US_ASCII).substringBefore('\u0000').trim()

        val raw = deviceManager.getRawDeviceByBusId(requestedBusId)
        // The same sharing filter as the device list applies, so a client cannot import a device
        // it would not see listed.
        if (raw == null || !isExported(deviceManager.isDeviceShared(raw.deviceId), raw.deviceId, raw.vendorId, raw.productId,
                deviceManager.enumerateRealDevices().any { it.isShared })) {
            Log.w("SYRARO_USBIP", "OP_REQ_IMPORT rejected for busid=$requestedBusId (device not found or not shared)")
            sendImportError(output)
            return
        }

        // Request USB permission if needed
        if (!deviceManager.hasPermission(raw.deviceId)) {
            Log.w("SYRARO_USBIP", "OP_REQ_IMPORT: requesting permission for ${raw.deviceName} (deviceId=${raw.deviceId})")
            deviceManager.requestPermission(raw.deviceId)
            // Give the system dialog a moment to appear before we try to open
            for (attempt in 0 until 10) {
                try { Thread.sleep(100) } catch (ignore: Exception) {}
                if (deviceManager.hasPermission(raw.deviceId)) break
            }
        }

        // A second import of the same bus ID takes over: closing the old socket makes its session
        // unwind and release the device.
        val oldSocket = activeImports.remove(requestedBusId)
        if (oldSocket != null && !oldSocket.isClosed) {
            try { oldSocket.close() } catch (e: Exception) {}
        }

        val connection = deviceManager.openDevice(raw)
        if (connection == null) {
            Log.w("SYRARO_USBIP", "OP_REQ_IMPORT: openDevice returned null (permission not yet granted on phone screen)")
            sendImportError(output)
            return
        }

        val interfaceManager = UsbInterfaceManager(raw, connection)

        // Claiming happens before the entry is stored, so any socket found in activeImports has
        // its interfaces held.
        interfaceManager.claimAllInterfaces(force = true)
        val transferEngine = UsbTransferEngine(raw, connection, interfaceManager)
        activeImports[requestedBusId] = socket
        // The parent is the scope's job, so stop() reaches these URB coroutines, and cancelAndJoin
        // below ends them as a group.
        val urbJobs = SupervisorJob(scope.coroutineContext[Job])

        try {
            // Same bus ID to device number rule as in the list, with 1 as the fallback.
            val devNum = requestedBusId.substringAfter('-', "1").toIntOrNull() ?: 1
            val devData = UsbDescriptorParser.buildUsbIpDeviceRecord(
                device = raw,
                connection = connection,
                busNum = 1,
                devNum = devNum,
                busId = requestedBusId,
                isInterfaceList = false
            )

            // 8-byte header without a device count, then one device record without its interface
            // list.
            val repBuffer = ByteBuffer.allocate(8 + devData.size).order(ByteOrder.BIG_ENDIAN)
            repBuffer.putShort(USBIP_VERSION.toShort())
            repBuffer.putShort(OP_REP_IMPORT.toShort())
            repBuffer.putInt(0) // status success
            repBuffer.put(devData)

            output.write(repBuffer.array())
            output.flush()

            Log.i("SYRARO_USBIP", "Imported physical OTG device busid=$requestedBusId (${raw.deviceName})")
            runUrbLoop(transferEngine, input, output, socket, urbJobs)
        } finally {
            // A newer import of this bus ID keeps its own entry
            activeImports.remove(requestedBusId, socket)
            // URBs still in flight end before their interfaces and connection are released
            runBlocking { urbJobs.cancelAndJoin() }
            // Interfaces are released before the connection is closed, after every URB coroutine
            // has ended.
            interfaceManager.releaseAllInterfaces()
            try { connection.close() } catch (ignore: Exception) {}
            Log.i("SYRARO_USBIP", "Released OTG device busid=$requestedBusId")
        }
    }

    /**
     * Same 8-byte header as a successful import, with status 1 and no device record; the client
     * treats the import as failed.
     */
    private fun sendImportError(output: OutputStream) {
        val repBuffer = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN)
        repBuffer.putShort(USBIP_VERSION.toShort())
        repBuffer.putShort(OP_REP_IMPORT.toShort())
        repBuffer.putInt(1) // Status 1 = Error
        output.write(repBuffer.array())
        output.flush()
    }

    @Suppress("CyclomaticComplexMethod", "NestedBlockDepth")
    private fun runUrbLoop(
        transferEngine: UsbTransferEngine,
        input: InputStream,
        output: OutputStream,
        socket: Socket,
        urbJobs: Job
    ) {
        // writeLock serializes every reply write, because URB coroutines and this loop answer on
        // the same stream concurrently.
        val writeLock = Any()
        // Maps seqnum to running URB; whoever removes an entry is the one that sends the answer
        // for it.
        val inFlightJobs = ConcurrentHashMap<Int, Job>()

        while (isRunning && !socket.isClosed) {
            // Every command has a 48-byte header: five common 32-bit fields, then 28 bytes whose
            // meaning depends on the command.
            val headerBytes = ByteArray(48)
            readExact(input, headerBytes)
            val buffer = ByteBuffer.wrap(headerBytes).order(ByteOrder.BIG_ENDIAN)
            
            val command = buffer.getInt()
            val seqnum = buffer.getInt()
            val devid = buffer.getInt()
            val direction = buffer.getInt()
            val endpoint = buffer.getInt()

            if (command == USBIP_CMD_SUBMIT) {
                val transferFlags = buffer.getInt()
                val transferBufferLength = buffer.getInt()
                val startFrame = buffer.getInt()
                val numberOfPackets = buffer.getInt()
                val interval = buffer.getInt()
                val setupPacket = ByteArray(8)
                buffer.get(setupPacket)

                // An OUT payload follows the header directly on the wire and must be consumed
                // before the next field, or the stream falls out of step.
                val sendDataPayload = if (direction == UsbTransferEngine.USBIP_DIR_OUT && transferBufferLength > 0) {
                    readPayload(input, transferBufferLength)
                } else {
                    ByteArray(0)
                }

                // Isochronous packet descriptors are 16 bytes each and are read only to skip them;
                // counts of 0 or above 1024 read nothing.
                if (numberOfPackets > 0 && numberOfPackets <= 1024) {
                    val isoDescriptors = ByteArray(numberOfPackets * 16)
                    readExact(input, isoDescriptors)
                }

                // Execute the URB asynchronously so it can be cancelled by CMD_UNLINK
                val job = scope.launch(urbJobs, start = CoroutineStart.LAZY) {
                    try {
                        val result = transferEngine.executeUrb(
                            direction = direction,
                            epNumber = endpoint,
                            transferBufLen = transferBufferLength,
                            numberOfPackets = numberOfPackets,
                            setup = setupPacket,
                            outPayload = sendDataPayload,
                            isCancelled = { !this.isActive }
                        )

                        // Only IN transfers carry data back. Example: an IN transfer of 18 bytes
                        // gives a 66-byte reply, while an OUT transfer reports its actualLength
                        // with a 48-byte reply.
                        val dataLength = if (direction == UsbTransferEngine.USBIP_DIR_IN && result.actualLength > 0 && result.data.isNotEmpty()) {
                            result.actualLength
                        } else {
                            0
                        }

                        val retBuffer = ByteBuffer.allocate(48 + dataLength).order(ByteOrder.BIG_ENDIAN)
                        retBuffer.putInt(USBIP_RET_SUBMIT)
                        retBuffer.putInt(seqnum)
                        retBuffer.putInt(devid)
                        retBuffer.putInt(direction)
                        retBuffer.putInt(endpoint)

                        // status, actual_length, start_frame, number_of_packets and error_count,
                        // then 8 bytes of padding to fill the 48-byte header.
                        retBuffer.putInt(result.status)
                        retBuffer.putInt(result.actualLength)
                        retBuffer.putInt(startFrame)
                        retBuffer.putInt(numberOfPackets)
                        retBuffer.putInt(result.errorCount)
                        retBuffer.putLong(0L) // padding

                        if (dataLength > 0) {
                            retBuffer.put(result.data, 0, dataLength)
                        }

                        val bytesToWrite = retBuffer.array()
                        synchronized(writeLock) {
                            // Once CMD_UNLINK has taken the URB out, its RET_UNLINK is the only answer
                            if (inFlightJobs.remove(seqnum) != null) {
                                output.write(bytesToWrite)
                                output.flush()
                            }
                        }
                    } catch (e: CancellationException) {
                        val retBuffer = ByteBuffer.allocate(48).order(ByteOrder.BIG_ENDIAN)
                        retBuffer.putInt(USBIP_RET_SUBMIT)
                        retBuffer.putInt(seqnum)
                        retBuffer.putInt(devid)
                        retBuffer.putInt(direction)
                        retBuffer.putInt(endpoint)
                        retBuffer.putInt(UsbTransferEngine.ECONNRESET)
                        retBuffer.putInt(0)
                        retBuffer.putInt(startFrame)
                        retBuffer.putInt(numberOfPackets)
                        retBuffer.putInt(0)
                        retBuffer.putLong(0L)

                        val bytesToWrite = retBuffer.array()
                        synchronized(writeLock) {
                            try {
                                if (inFlightJobs.remove(seqnum) != null) {
                                    output.write(bytesToWrite)
                                    output.flush()
                                }
                            } catch (ignore: Exception) {}
                        }
                    } catch (e: Exception) {
                        Log.w("SYRARO_USBIP", "URB execution error seq=$seqnum ep=$endpoint: ${e.message}")
                        val retBuffer = ByteBuffer.allocate(48).order(ByteOrder.BIG_ENDIAN)
                        retBuffer.putInt(USBIP_RET_SUBMIT)
                        retBuffer.putInt(seqnum)
                        retBuffer.putInt(devid)
                        retBuffer.putInt(direction)
                        retBuffer.putInt(endpoint)
                        retBuffer.putInt(UsbTransferEngine.EIO)
                        retBuffer.putInt(0)
                        retBuffer.putInt(startFrame)
                        retBuffer.putInt(numberOfPackets)
                        retBuffer.putInt(0)
                        retBuffer.putLong(0L)

                        val bytesToWrite = retBuffer.array()
                        synchronized(writeLock) {
                            try {
                                if (inFlightJobs.remove(seqnum) != null) {
                                    output.write(bytesToWrite)
                                    output.flush()
                                }
                            } catch (ignore: Exception) {}
                        }
                    } finally {
                        // Clears the entry on every exit path, including when the write itself
                        // threw.
                        inFlightJobs.remove(seqnum)
                    }
                }
                // In the map before it runs, so a URB that ends at once still takes itself out
                inFlightJobs[seqnum] = job
                job.start()
            } else if (command == USBIP_CMD_UNLINK) {
                // For CMD_UNLINK the first command-specific field is the seqnum of the URB to
                // cancel; the remaining header bytes are not used.
                val targetSeq = buffer.getInt()
                val targetJob = inFlightJobs.remove(targetSeq)
                val cancelled = targetJob != null
                targetJob?.cancel()

                val retBuffer = ByteBuffer.allocate(48).order(ByteOrder.BIG_ENDIAN)
                retBuffer.putInt(USBIP_RET_UNLINK)
                // RET_UNLINK echoes the unlink command's own seqnum, not the target's.
                retBuffer.putInt(seqnum)
                retBuffer.putInt(devid)
                retBuffer.putInt(direction)
                retBuffer.putInt(endpoint)
                // Example: unlinking seq 12 while it runs gives ECONNRESET and suppresses its
                // RET_SUBMIT; if seq 12 already answered, the map has no entry and status 0 is
                // sent.
                retBuffer.putInt(if (cancelled) UsbTransferEngine.ECONNRESET else 0) // 0: already answered
                retBuffer.putInt(0)
                retBuffer.putInt(0)
                retBuffer.putInt(0)
                retBuffer.putInt(0)
                retBuffer.putLong(0L)

                val bytesToWrite = retBuffer.array()
                synchronized(writeLock) {
                    output.write(bytesToWrite)
                    output.flush()
                }
            } else {
                // Unknown commands leave the stream position unknown, so the loop ends and the
                // session is torn down.
                Log.w("SYRARO_USBIP", "Unknown URB command: $command")
                break
            }
        }
    }

    /**
     * Reads in chunks of at most 64 KiB: a 100000-byte payload uses a 65536-byte chunk and at
     * least two reads, and the stream end before the last byte throws EOFException.
     */
    private fun readPayload(input: InputStream, length: Int): ByteArray {
        val chunk = ByteArray(minOf(length, 65536))
        val out = ByteArrayOutputStream(chunk.size)
        var remaining = length
        while (remaining > 0) {
            val read = input.read(chunk, 0, minOf(remaining, chunk.size))
            if (read == -1) throw EOFException("Unexpected end of USB/IP stream")
            out.write(chunk, 0, read)
            remaining -= read
        }
        return out.toByteArray()
    }

    /**
     * read() may return fewer bytes than asked, so it loops until the buffer is full; the stream
     * end before that throws EOFException.
     */
    private fun readExact(input: InputStream, buffer: ByteArray) {
        var offset = 0
        while (offset < buffer.size) {
            val read = input.read(buffer, offset, buffer.size - offset)
            if (read == -1) throw EOFException("Unexpected end of USB/IP stream")
            offset += read
        }
    }
}
