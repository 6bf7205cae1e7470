/*
 * Exercises MainActivity end to end under Robolectric against a CloudApiStandIn started before and
 * stopped after each test, whose url becomes ApiClient.baseUrl. Registration, heartbeats and
 * network calls therefore end up in its agents and networks maps. Each test seeds those maps and
 * USB devices through UsbStandIn, calls launch(), then clicks views and polls with waitUntil.
 * Polling is needed because the activity's cloud calls finish in coroutines after the click
 * returns. Rows are found by their visible text, so the assertions pin the exact strings the
 * adapters render.
 */
package com.syraro.usb

import android.app.Activity
import android.app.PendingIntent
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.syraro.stubs.CloudApiStandIn
import com.syraro.stubs.PeerAgentStandIn
import com.syraro.stubs.UsbStandIn
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var cloud: CloudApiStandIn
    private lateinit var activity: MainActivity
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun setUp() {
        // Wired before ApiClient.init and before any activity exists, so the first request already
        // goes to this test's maps.
        cloud = CloudApiStandIn().start()
        ApiClient.baseUrl = cloud.url
        ApiClient.init(app)
    }

    @After
    fun tearDown() {
        // Each test starts its own instance; this stops the one just used.
        cloud.stop()
    }

    private fun launch() {
        // setup() runs create, start and resume, so onCreate's coroutine is already running when
        // the polling starts.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // Polls this device's agent record until mobileIp is non-empty, the condition this helper
        // treats as registration plus the first heartbeat.
        waitUntil("registration and first heartbeat") { cloud.agents[ApiClient.deviceUuid]?.mobileIp?.isNotEmpty() == true }
        // the layout shows both the list and its empty card until the first room list is applied
        waitUntil("first room list") { view(R.id.layout_empty_networks).visibility != view(R.id.rv_network_rooms).visibility }
    }

    private fun view(id: Int): View = activity.findViewById(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    private fun click(id: Int) = view(id).performClick()
    private fun TextView.shown() = text.toString()
    private val log get() = text(R.id.tv_logs)
    private val loopback = InetAddress.getLoopbackAddress().hostAddress!!

    /**
     * Only positions with a bound view holder give a view; the rest are dropped, so a list taller
     * than the screen can return fewer rows than itemCount.
     */
    private fun rows(id: Int): List<View> {
        val list = view(id) as RecyclerView
        return (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
    }

    /**
     * Null while no bound row carries that name, which is what the waits poll for.
     */
    private fun room(name: String) = rows(R.id.rv_network_rooms).firstOrNull {
        it.findViewById<TextView>(R.id.tv_room_name).shown() == name
    }

    /**
     * Throws NoSuchElementException if no member row has that label.
     */
    private fun member(room: View, name: String): View {
        val members = room.findViewById<ViewGroup>(R.id.layout_members_container)
        return (0 until members.childCount).map { members.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_member_name).shown() == name }
    }

    /**
     * Members are labelled by name plus a short OS form, e.g. "Desk PC (Windows)" from osVersion
     * "Windows 11"; the default IP is the loopback address, which the copy test expects on the
     * clipboard.
     */
    private fun seedPeer(ip: String = loopback) = CloudApiStandIn.Agent("PEER-1").apply {
        name = "Desk PC"
        virtualIp = ip
        osVersion = "Windows 11"
        online = true
    }.also { cloud.agents[it.uuid] = it }

    /**
     * Every seeded network has password "pw" and creator PEER-1; member uuids are stored as
     * passed.
     */
    private fun seedNetwork(name: String, vararg members: String) =
        CloudApiStandIn.Network("net-9", name, "pw", "PEER-1").apply { this.members += members }
            .also { cloud.networks[name] = it }

    /**
     * Finds the fields by walking the dialog's view tree in order, which matches
     * showNetworkDialog's layout: name first, password second; the positive button then launches
     * the activity's coroutine.
     */
    private fun fillDialog(buttonId: Int, name: String, pass: String) {
        click(buttonId)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val fields = mutableListOf<EditText>()
        fun collect(v: View) {
            if (v is EditText) fields += v
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(dialog.window!!.decorView)
        fields[0].setText(name)
        fields[1].setText(pass)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /**
     * Throws if nothing has been copied yet.
     */
    private fun clipboard() =
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    /**
     * Covers startup: a USB device attached before launch reaches the cloud in the heartbeat (vid
     * 1209), both members of Lab count as online ("2 Online / 2"), and the peer gets a latency in
     * ms. Destroying the activity sends the offline notice on a background coroutine, so the test
     * waits for it.
     */
    @Test
    fun startRegistersShowsRoomsWithPeerLatencyAndGoesOfflineOnDestroy() {
        // use closes the peer when the block ends, even if an assertion fails.
        PeerAgentStandIn().use { peer ->
            UsbStandIn.attach(2, true)
            seedPeer(peer.address)
            seedNetwork("Lab", "PEER-1", ApiClient.deviceUuid)
            launch()
            click(R.id.btn_tab_vpn)
            waitUntil("peer latency") { room("Lab")?.let { member(it, "Desk PC (Windows)") }
                ?.findViewById<TextView>(R.id.tv_member_ping)?.shown()?.endsWith(" ms") == true }
            val me = cloud.agents.getValue(ApiClient.deviceUuid)
            assertTrue(me.online)
            assertEquals(ApiClient.virtualIp, me.virtualIp)
            assertEquals("1209", me.localDevices.getJSONObject(0).getString("vid"))
            assertEquals("2 Online / 2", room("Lab")!!.findViewById<TextView>(R.id.tv_room_badge).shown())
            // Robolectric reports robolectric as both Build.MANUFACTURER and Build.MODEL.
            assertEquals("robolectric robolectric", text(R.id.tv_vpn_device_name))
            assertTrue(log.contains("Registered with cloud as ${ApiClient.deviceUuid}"))
            controller.pause().stop().destroy()
            waitUntil("offline notice") { !me.online }
        }
    }

    /**
     * Create, then a second create under the same name whose error text must reach the toast, then
     * leave.
     */
    @Test
    fun createNetworkThenLeaveIt() {
        launch()
        click(R.id.btn_tab_vpn)
        fillDialog(R.id.btn_create_network, "Office", "s3cret")
        waitUntil("room Office") { room("Office") != null }
        assertEquals("Network 'Office' created!", ShadowToast.getTextOfLatestToast())
        assertEquals(ApiClient.deviceUuid, cloud.networks.getValue("Office").creator)
        assertEquals(View.GONE, view(R.id.layout_empty_networks).visibility)

        fillDialog(R.id.btn_create_network, "Office", "other")
        waitUntil("server error") { ShadowToast.getTextOfLatestToast() == "Network 'Office' already exists" }

        room("Office")!!.findViewById<View>(R.id.btn_leave_room).performClick()
        waitUntil("room gone") { room("Office") == null && view(R.id.layout_empty_networks).visibility == View.VISIBLE }
        // Leaving empties the cloud's member list while the network itself stays.
        assertTrue(cloud.networks.getValue("Office").members.isEmpty())
        assertTrue(log.contains("Left virtual network 'Office'"))
    }

    /**
     * A wrong password leaves membership unchanged; the retry with "pw" adds this device.
     */
    @Test
    fun joinShowsServerErrorForWrongPasswordThenJoins() {
        seedPeer()
        seedNetwork("Lab", "PEER-1")
        launch()
        click(R.id.btn_tab_vpn)
        fillDialog(R.id.btn_join_network, "Lab", "wrong")
        waitUntil("server error") { ShadowToast.getTextOfLatestToast() == "Wrong network password" }
        assertFalse(ApiClient.deviceUuid in cloud.networks.getValue("Lab").members)

        fillDialog(R.id.btn_join_network, "Lab", "pw")
        waitUntil("room Lab") { room("Lab") != null }
        assertEquals("Joined 'Lab'!", ShadowToast.getTextOfLatestToast())
        assertTrue(ApiClient.deviceUuid in cloud.networks.getValue("Lab").members)
    }

    @Test
    fun refreshShowsServerChangesAndSyncsVirtualIpFromOwnMembership() {
        launch()
        click(R.id.btn_tab_vpn)
        // Holding cloud's monitor while seeding keeps code that locks the same object from seeing
        // the changes half made.
        synchronized(cloud) {
            seedPeer()
            seedNetwork("Lab", "PEER-1", ApiClient.deviceUuid)
            cloud.agents.getValue(ApiClient.deviceUuid).virtualIp = "10.99.5.5"
        }
        click(R.id.btn_refresh_networks)
        waitUntil("room Lab") { room("Lab") != null }
        assertEquals("10.99.5.5", ApiClient.virtualIp)
        assertEquals("10.99.5.5", text(R.id.tv_vpn_virtual_ip))
        assertTrue(log.contains("Synced Virtual Mesh IP: 10.99.5.5"))
    }

    /**
     * The header toggles the member list, and a collapsed room shows the down arrow.
     */
    @Test
    fun roomHeaderCollapsesAndExpandsAndMemberIpIsCopied() {
        seedPeer()
        seedNetwork("Lab", "PEER-1", ApiClient.deviceUuid)
        launch()
        click(R.id.btn_tab_vpn)
        waitUntil("room Lab") { room("Lab") != null }
        room("Lab")!!.findViewById<View>(R.id.layout_room_header).performClick()
        waitUntil("collapsed") { room("Lab")!!.findViewById<View>(R.id.layout_members_container).visibility == View.GONE }
        assertEquals("▼", room("Lab")!!.findViewById<TextView>(R.id.tv_room_arrow).shown())
        room("Lab")!!.findViewById<View>(R.id.layout_room_header).performClick()
        waitUntil("expanded") { room("Lab")!!.findViewById<View>(R.id.layout_members_container).visibility == View.VISIBLE }

        // Copying goes through copyToClipboard, so the clipboard, the toast and the log line all
        // carry the member's IP.
        member(room("Lab")!!, "Desk PC (Windows)").findViewById<View>(R.id.btn_copy_ip).performClick()
        assertEquals(loopback, clipboard())
        assertEquals("Copied $loopback", ShadowToast.getTextOfLatestToast())
        assertTrue(log.contains("Copied member IP $loopback"))
    }

    /**
     * Attaching a device sends no broadcast here, so the refresh button is what lists it; the
     * detach is announced by an explicit broadcast, which usbReceiver answers with a new
     * enumeration.
     */
    @Test
    fun usbListFollowsRefreshAndDetach() {
        launch()
        assertEquals(View.VISIBLE, view(R.id.tv_no_usb).visibility)
        assertEquals(View.GONE, view(R.id.rv_local_devices).visibility)

        val device = UsbStandIn.attach(2, true)
        click(R.id.btn_refresh_usb)
        waitUntil("device row") { rows(R.id.rv_local_devices).size == 1 }
        val row = rows(R.id.rv_local_devices)[0]
        assertEquals("Loopback Bulk Device (Bus 1-1)", row.findViewById<TextView>(R.id.tv_device_name).shown())
        // Details line: VID, PID and serial, then class name, interface count and each endpoint
        // with its direction and transfer type.
        assertEquals("VID: 1209 | PID: 0001 | S/N: SI-2\nUSB Device • 2 Ifc • 3 EP (EP1 IN (Bulk), EP2 OUT (Bulk), EP3 IN (Interrupt))",
            row.findViewById<TextView>(R.id.tv_device_details).shown())
        assertEquals(View.GONE, view(R.id.tv_no_usb).visibility)
        assertTrue(log.contains("USB device list refreshed"))

        UsbStandIn.detach(device)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        waitUntil("empty list") { view(R.id.tv_no_usb).visibility == View.VISIBLE }
        assertTrue(log.contains("USB device detached"))
    }

    /**
     * Walks the row states: "Grant USB", "Ready" after a granted permission reply, "Shared (USB/IP
     * 3240)" after starting; the stop click must stop UsbServerService.
     */
    @Test
    fun shareToggleAsksPermissionThenSharesAndStops() {
        val device = UsbStandIn.attach(2, false)
        launch()
        fun row() = rows(R.id.rv_local_devices)[0]
        fun status() = row().findViewById<TextView>(R.id.tv_share_status).shown()
        assertEquals("Grant USB", status())
        row().findViewById<View>(R.id.btn_share_device).performClick()
        assertTrue(log.contains("Asking USB permission for Loopback Bulk Device"))
        assertNull(shadowOf(app).nextStartedService)

        // the user's answer to the permission dialog, which the system adds to the app's PendingIntent:
        // first a denial, then a grant
        val request = Intent(UsbDeviceManager.ACTION_USB_PERMISSION).setPackage(app.packageName)
        // Looks up the PendingIntent the app made for the request, with the device id as request
        // code, without creating one; both mutability flags are tried, and firstNotNullOf throws
        // if neither matches.
        val pending = listOf(PendingIntent.FLAG_MUTABLE, PendingIntent.FLAG_IMMUTABLE)
            .firstNotNullOf { PendingIntent.getBroadcast(app, device.deviceId, request, PendingIntent.FLAG_NO_CREATE or it) }
        // send fills these extras into the broadcast, as the system does when the user answers.
        fun answer(granted: Boolean) = pending.send(app, 0,
            Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
        answer(false)
        waitUntil("denial") { log.contains("USB permission denied") }
        // The grant is recorded in UsbManager before the reply, so the refresh that usbReceiver
        // runs sees the permission.
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        answer(true)
        waitUntil("grant") { status() == "Ready" }
        assertTrue(log.contains("USB permission granted"))

        row().findViewById<View>(R.id.btn_share_device).performClick()
        // The start intent carries the share action, the device id and its bus id.
        val start = nextStartedService()
        assertEquals("com.syraro.usb.ACTION_START_SHARE", start.action)
        assertEquals(1002, start.getIntExtra("deviceId", 0))
        assertEquals("1-1", start.getStringExtra("busId"))
        waitUntil("shared row") { status() == "Shared (USB/IP 3240)" }
        assertEquals("🔴 Stop Sharing", (row().findViewById<View>(R.id.btn_share_device) as MaterialButton).text.toString())

        row().findViewById<View>(R.id.btn_share_device).performClick()
        assertEquals(UsbServerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        waitUntil("ready row") { status() == "Ready" }
    }

    /**
     * The selected tab is tinted primary and the other differs, and exactly one panel shows.
     */
    @Test
    fun tabsSwitchPanelsAndMarkTheSelectedOne() {
        launch()
        fun tint(id: Int) = (view(id) as MaterialButton).backgroundTintList!!.defaultColor
        click(R.id.btn_tab_vpn)
        assertEquals(View.VISIBLE, view(R.id.layout_tab_vpn).visibility)
        assertEquals(View.GONE, view(R.id.layout_tab_local).visibility)
        assertEquals(app.getColor(R.color.primary), tint(R.id.btn_tab_vpn))
        assertNotEquals(tint(R.id.btn_tab_vpn), tint(R.id.btn_tab_local))
        click(R.id.btn_tab_local)
        assertEquals(View.VISIBLE, view(R.id.layout_tab_local).visibility)
        assertEquals(View.GONE, view(R.id.layout_tab_vpn).visibility)
        assertEquals(app.getColor(R.color.primary), tint(R.id.btn_tab_local))
    }

    /**
     * Forty WARN lines overflow the log view, so the posted fullScroll must move scrollY above 0;
     * clearing empties the text.
     */
    @Test
    fun logAppendsTimestampedLevelledLinesScrollsAndClears() {
        launch()
        assertTrue(Regex("""\[\d\d:\d\d:\d\d] \[SUCCESS] Registered with cloud""").containsMatchIn(log))
        repeat(40) { activity.log("line $it", "WARN") }
        waitUntil("scrolled to the end") { view(R.id.sv_log).scrollY > 0 }
        assertTrue(log.trimEnd().endsWith("[WARN] line 39"))
        click(R.id.btn_clear_log)
        assertEquals("", log)
    }

    /**
     * Starts on mobile data; a Wi-Fi capability change delivered to the registered callbacks
     * relabels the transport, and losing the network switches the label to the offline text.
     */
    @Test
    fun addressLabelFollowsTheNetworkAndCopiesTheEndpoint() {
        launch()
        // The LAN address is read through a second NetworkMonitor, so the expected text uses the
        // same lookup as the activity.
        val lan = NetworkMonitor(app).getPhysicalIpv4Address()
        val vip = ApiClient.virtualIp
        assertEquals("📡 LAN USB/IP: $lan:3240 | Mesh: $vip:3240 (Mobile Data • Tap to copy)", text(R.id.tv_local_ip))
        click(R.id.tv_local_ip)
        assertEquals("$lan:3240", clipboard())
        assertTrue(log.contains("Copied USB/IP endpoint $lan:3240"))

        val cm = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, wifi) }
        assertEquals("📡 LAN USB/IP: $lan:3240 | Mesh: $vip:3240 (Wi-Fi • Tap to copy)", text(R.id.tv_local_ip))

        val lost = cm.activeNetwork!!
        shadowOf(cm).setActiveNetworkInfo(null)
        shadowOf(cm).networkCallbacks.forEach { it.onLost(lost) }
        assertEquals("📡 Offline • Connect Wi-Fi or Mobile Data", text(R.id.tv_local_ip))
    }

    /**
     * With consent already given, the first click starts SyraroVpnService directly and
     * runStartedService runs it, so isRunning() turns true; the second click's disconnect intent
     * goes to the same service instance through startCommand.
     */
    @Test
    fun powerButtonTurnsVpnOnAndOff() {
        ShadowVpnService.setPrepareResult(null) // the user has given the VPN consent
        launch()
        click(R.id.btn_tab_vpn)
        click(R.id.btn_vpn_power)
        val vpn = runStartedService<SyraroVpnService>()
        assertTrue(SyraroVpnService.isRunning())
        assertEquals("VPN Connected", text(R.id.tv_vpn_status_label))
        assertEquals("VPN ON", text(R.id.tv_header_vpn_badge))
        assertTrue(text(R.id.tv_local_ip).startsWith("📡 USB/IP Endpoint: ${ApiClient.virtualIp}:3240 (VPN Online"))

        click(R.id.btn_vpn_power)
        vpn.withIntent(nextStartedService()).startCommand(0, 2)
        assertFalse(SyraroVpnService.isRunning())
        assertEquals("VPN Disconnected", text(R.id.tv_vpn_status_label))
        assertEquals("VPN OFF", text(R.id.tv_header_vpn_badge))
    }

    /**
     * Cancelling the consent dialog logs a denial and starts no service; a connect sent straight
     * to the service also ends with it not running, because establish gives no interface.
     */
    @Test
    fun vpnStaysOffWithoutConsent() {
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        launch()
        click(R.id.btn_vpn_power)
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertTrue(log.contains("VPN permission denied"))
        assertNull(shadowOf(app).nextStartedService)

        // the system refuses a tunnel to a service that has no consent
        Robolectric.buildService(SyraroVpnService::class.java, Intent(SyraroVpnService.ACTION_CONNECT)).create().startCommand(0, 1)
        assertFalse(SyraroVpnService.isRunning())
    }
}
