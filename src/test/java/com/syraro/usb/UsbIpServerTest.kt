/*
 * Each test starts from one shared device, a running UsbServerService and a socket to its port.
 * Private helpers write USB/IP requests and read replies as big-endian values through data
 * streams. The socket tests cover device list, import, control, bulk and unlink URBs, a version
 * mismatch, detach and stop, and some tests drive UsbDeviceManager, UsbDescriptorParser,
 * UsbInterfaceManager and UsbTransferEngine directly. Replies must be read fully and in order,
 * since every helper takes exactly its own bytes from the one stream.
 */
package com.syraro.usb

import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import com.syraro.stubs.UsbStandIn
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.ConnectException
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Shares the stand-in device as the app does, then speaks USB/IP to 127.0.0.1:3240 as a client would. */
@RunWith(RobolectricTestRunner::class)
class UsbIpServerTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var device: UsbDevice
    private lateinit var connectionManager: ConnectionManager
    private var service: ServiceController<UsbServerService>? = null
    private lateinit var input: DataInputStream
    private lateinit var output: DataOutputStream

    /**
     * Keeps a reply's command, sequence number, status field and any IN data; the other header
     * fields are dropped.
     */
    class Ret(val command: Int, val seq: Int, val status: Int, val data: ByteArray)

    @Before
    fun share() {
        /**
         * Setup shares exactly one device: single() throws if enumeration finds none or more than
         * one.
         */
        device = UsbStandIn.attach(1, true)
        connectionManager = ConnectionManager(app)
        connectionManager.startSharingDevice(connectionManager.usbDeviceManager.enumerateRealDevices().single())
        /**
         * Runs the service that ConnectionManager just asked Android to start; the service opens
         * the port that connect() waits for.
         */
        service = runStartedService<UsbServerService>()
        connect()
    }

    @After
    fun stopSharing() {
        // Null when a test has already destroyed the service itself.
        service?.destroy()
    }

    private fun connect() {
        // The server may not be listening yet when the service starts, so a refused connection is
        // retried every 20 ms for up to 5 s.
        val end = System.currentTimeMillis() + 5000
        while (true) {
            try {
                // A 10 s read timeout makes a missing reply fail the test instead of hanging it.
                val socket = Socket("127.0.0.1", UsbIpServer.USBIP_PORT).apply { soTimeout = 10_000 }
                input = DataInputStream(socket.getInputStream())
                output = DataOutputStream(socket.getOutputStream())
                return
            } catch (e: ConnectException) {
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(20)
            }
        }
    }

    /**
     * Request header: 16-bit version, 16-bit code and a zero 32-bit status. The reply's first int
     * joins version and code, so 0x0111 and 0x0005 read back as 0x01110005.
     */
    private fun request(code: Int, version: Int = 0x0111) {
        output.writeShort(version)
        output.writeShort(code)
        output.writeInt(0)
    }

    private fun import(busId: String): Int {
        // The caller must read the 312-byte record afterwards, but only when the returned status
        // is zero.
        request(0x8003)
        // The bus id is padded with zero bytes to a fixed 32.
        output.write(busId.toByteArray().copyOf(32))
        assertEquals(0x01110003, input.readInt())
        return input.readInt()
    }

    private fun submit(seq: Int, direction: Int, ep: Int, length: Int, setup: ByteArray = ByteArray(8), data: ByteArray = ByteArray(0)) {
        // Ten header ints: command 1, sequence number, devid 0x10001 for bus 1 device 1, direction
        // (1 in, 0 out), endpoint, flags, buffer length and three zeros. The 8 setup bytes follow,
        // then any OUT data.
        for (field in intArrayOf(1, seq, 0x10001, direction, ep, 0, length, 0, 0, 0)) output.writeInt(field)
        output.write(setup)
        output.write(data)
    }

    private fun readRet(): Ret {
        val head = IntArray(10) { input.readInt() }
        // Skips the 8 bytes that follow the ten header ints.
        input.readLong()
        // Only a submit reply (command 3) for an IN transfer carries data, as many bytes as its
        // length field. A 512-byte IN answered with 17 bytes reads just 17.
        val data = ByteArray(if (head[0] == 3 && head[3] == 1) head[6] else 0).also { input.readFully(it) }
        return Ret(head[0], head[1], head[5], data)
    }

    /**
     * One device record: 256-byte path, 32-byte bus id, then numbers ending with the interface
     * count in its last byte.
     */
    private fun record() = ByteArray(312).also { input.readFully(it) }

    /**
     * Fixed-width fields are padded with zero bytes, which are stripped here.
     */
    private fun text(bytes: ByteArray, from: Int, length: Int) = String(bytes, from, length).trimEnd('\u0000')

    @Test
    fun devListShowsTheSharedDeviceWithItsInterfaces() {
        request(0x8005)
        assertEquals(0x01110005, input.readInt())
        // Status zero, then the device count.
        assertEquals(0, input.readInt())
        assertEquals(1, input.readInt())
        val rec = record()
        assertEquals("1-1", text(rec, 256, 32))
        // Offset 300 follows the path, the bus id and three 4-byte ints (256 + 32 + 12); each id
        // is two big-endian bytes.
        assertEquals(UsbStandIn.VENDOR_ID, ((rec[300].toInt() and 0xFF) shl 8) or (rec[301].toInt() and 0xFF))
        assertEquals(UsbStandIn.PRODUCT_ID, ((rec[302].toInt() and 0xFF) shl 8) or (rec[303].toInt() and 0xFF))
        // The record's last byte gives two interfaces, so two 4-byte interface entries follow it.
        assertEquals(2, rec[311].toInt())
        assertArrayEquals(hex("FF000000 03000000"), ByteArray(8).also { input.readFully(it) })
    }

    @Test
    fun importAnswersStatusZeroAndTheDeviceRecord() {
        // Status 0 on a good import, and the device record follows; a refused import has no
        // record.
        assertEquals(0, import("1-1"))
        val rec = record()
        assertEquals("/dev/bus/usb/001/001", text(rec, 0, 256))
        assertEquals("1-1", text(rec, 256, 32))
    }

    @Test
    fun getDescriptorUrbReturnsTheDeviceDescriptor() {
        import("1-1")
        record()
        // A control IN on endpoint 0 that asks for 18 bytes.
        submit(1, 1, 0, 18, setup = hex("8006000100001200"))
        val ret = readRet()
        assertEquals(0, ret.status)
        assertArrayEquals(hex("120100020000004009120100000101020301"), ret.data)
    }

    @Test
    fun bulkOutThenBulkInGivesTheDataBack() {
        import("1-1")
        record()
        val payload = "hello over usb/ip".toByteArray()
        // An OUT on endpoint 2 followed by a 512-byte IN on endpoint 1. The 17-byte payload comes
        // back, so the reply length follows the data, not the 512 asked for.
        submit(1, 0, 2, payload.size, data = payload)
        assertEquals(0, readRet().status)
        submit(2, 1, 1, 512)
        val ret = readRet()
        assertEquals(2, ret.seq)
        assertArrayEquals(payload, ret.data)
    }

    @Test
    fun unlinkOfPendingInIsAnsweredByItsRetUnlinkAlone() {
        import("1-1")
        record()
        submit(7, 1, 1, 512)
        Thread.sleep(300) // the IN now waits on the device
        // An unlink: command 2 with its own sequence 8, naming sequence 7 in the sixth int.
        for (field in intArrayOf(2, 8, 0x10001, 0, 1, 7, 0, 0, 0, 0)) output.writeInt(field)
        output.writeLong(0)
        val unlinked = readRet()
        // The unlink reply carries command 4, the unlink's own sequence 8 and a negative status.
        assertEquals(listOf(4, 8, -104), listOf(unlinked.command, unlinked.seq, unlinked.status))
        Thread.sleep(1500) // the unlinked IN's read has timed out and the URB has ended
        submit(9, 1, 0, 18, setup = hex("8006000100001200"))
        // The next reply belongs to 9, so no submit reply for 7 was sent in between.
        assertEquals(9, readRet().seq)
    }

    @Test
    fun importOfUnknownOrUnsharedBusIdIsRefused() {
        UsbStandIn.attach(2, true, 0x0002) // another model, not shared; with one device only, any bus id would map to it
        // Status 1 means refused, and no record follows. The second refusal is checked on a fresh
        // connection.
        assertEquals(1, import("9-9"))
        connect()
        assertEquals(1, import("1-2"))
    }

    @Test
    fun aNewDeviceTakesNoBusIdThatAnotherStillHolds() {
        val manager = UsbDeviceManager(app)
        val second = UsbStandIn.attach(2, true)
        // Bus ids follow attach order on bus 1.
        assertEquals(listOf("1-1", "1-2"), manager.enumerateRealDevices().map { it.busId })
        UsbStandIn.detach(device)
        UsbStandIn.attach(3, true)
        // With 1-1 gone, the new device gets 1-3 rather than 1-2, which the second device still
        // holds.
        assertEquals(listOf("1-2", "1-3"), manager.enumerateRealDevices().map { it.busId })
        assertEquals(second.deviceId, manager.getRawDeviceByBusId("1-2")!!.deviceId)
    }

    @Test
    fun aStalledDeviceFailsItsReadsAtOnceAndARefusedClaimIsNotKept() {
        // A connection on which every claim is refused and every bulk transfer returns -1.
        val stalled = object : UsbDeviceConnection(device) {
            override fun claimInterface(intf: UsbInterface, force: Boolean) = false
            override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int) = -1
        }
        val interfaces = UsbInterfaceManager(device, stalled)
        interfaces.selectAlternateInterface(0, 0)
        // False shows the refused claim was not recorded as held.
        assertFalse(interfaces.ensureInterfaceForEndpoint(1, 0x80))
        val engine = UsbTransferEngine(device, stalled, interfaces)
        val start = System.currentTimeMillis()
        assertEquals(UsbTransferEngine.EPIPE, engine.executeUrb(1, 1, 512, 0, ByteArray(8), ByteArray(0)).status)
        assertEquals(UsbTransferEngine.EPIPE, engine.executeUrb(1, 3, 8, 0, ByteArray(8), ByteArray(0)).status)
        // Both calls together must finish within 1.5 s, so a failing transfer returns at once
        // rather than waiting out a timeout.
        assertTrue(System.currentTimeMillis() - start < 1500)
    }

    @Test
    fun wrongProtocolVersionClosesTheConnection() {
        request(0x8005, version = 0x0106)
        // read() gives -1 at end of stream: the server closed the connection without replying.
        assertEquals(-1, input.read())
    }

    @Test
    fun detachingTheDeviceEndsItsSession() {
        import("1-1")
        record()
        // Keeps the first connection's streams so the test can switch back to them later.
        val first = input to output
        val second = UsbStandIn.attach(2, true)
        connectionManager.startSharingDevice(connectionManager.usbDeviceManager.enumerateRealDevices().last())
        // The new share's start intent goes to the running service as a second start command.
        service!!.withIntent(nextStartedService()).startCommand(0, 2)
        connect()
        import("1-2")
        record()
        unplug(second)
        // Unplugging the second device ends only the second connection.
        assertEquals(-1, input.read())
        input = first.first
        output = first.second
        submit(1, 1, 0, 18, setup = hex("8006000100001200"))
        // The first session still serves requests after the other device is gone.
        assertEquals(0, readRet().status)
        unplug(device)
        assertEquals(-1, input.read())
    }

    private fun unplug(usbDevice: UsbDevice) {
        UsbStandIn.detach(usbDevice)
        // The broadcast and the looper run let the app's detach receivers act before the test
        // reads the socket.
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun stoppingTheShareClosesThePort() {
        connectionManager.stopSharingDevice(connectionManager.usbDeviceManager.enumerateRealDevices().single())
        // Stopping the share asks Android to stop UsbServerService. Robolectric only records that
        // request, so the test destroys the service itself.
        assertEquals(UsbServerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service!!.destroy()
        // Null so the After method does not destroy the service a second time.
        service = null
        // the socket stops listening once its accept thread has woken from the close
        waitUntil("port closed", 2000) { runCatching { Socket("127.0.0.1", UsbIpServer.USBIP_PORT).close() }.isFailure }
    }

    @Test
    fun parserBuildsRecordAndDescriptorsByteForByte() {
        assertArrayEquals(
            "/dev/bus/usb/001/001".toByteArray().copyOf(256) + "1-2".toByteArray().copyOf(32) +
                hex("00000001 00000002 00000003 1209 0001 0100 000000 01 01 02 FF000000 03000000"),
            UsbDescriptorParser.buildUsbIpDeviceRecord(device, null, 1, 2, "1-2", true)
        )
        // With false as the last argument the interface entries are left out, giving the bare 312
        // bytes.
        assertEquals(312, UsbDescriptorParser.buildUsbIpDeviceRecord(device, null, 1, 2, "1-2", false).size)
        assertArrayEquals(
            hex("090230000201008064 0904000002FF000000 07058102000200 07050202000200 090401000103000000 070583030800 0A"),
            UsbDescriptorParser.getConfigurationDescriptorBytes(device, null, 0)
        )
        assertArrayEquals(hex("04030904"), UsbDescriptorParser.getStringDescriptorBytes(device, 0, 0))
        // The string descriptor header is 42, that is 2 plus the 40 UTF-16LE bytes of the
        // 20-character name, and then type 3.
        assertArrayEquals(byteArrayOf(42, 3) + "Loopback Bulk Device".toByteArray(Charsets.UTF_16LE),
            UsbDescriptorParser.getStringDescriptorBytes(device, 2, 0x0409))
    }

    /**
     * Spaces only group the digits; each pair of hex digits becomes one byte.
     */
    private fun hex(s: String) = s.replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
