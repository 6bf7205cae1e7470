/*
 * Drives the app's one screen: a USB list whose rows start or stop USB/IP sharing or ask for USB
 * permission, and a VPN tab with a power button and the cloud network rooms. onCreate wires the
 * views, the network monitor and a USB broadcast receiver. It then launches a coroutine that
 * registers with the cloud and repeats a heartbeat plus a room reload every 30 seconds until
 * lifecycleScope is cancelled. networkRooms holds the room state: loadNetworks refills it,
 * measures peer latency, then hands the adapter a copy. onDestroy stops the monitor and the
 * receiver that onCreate started.
 */
package com.syraro.usb

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.hardware.usb.UsbManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.button.MaterialButton
import com.syraro.usb.databinding.ActivityMainBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The app's one screen: local USB sharing on one tab, the mesh VPN and its networks on the other.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Set once in onCreate; any method that touches a view, log() included, must not run before
     * that.
     */
    lateinit var binding: ActivityMainBinding
        private set
    /**
     * Readable outside this class but assigned only here; loadNetworks pushes copies of
     * networkRooms into it.
     */
    lateinit var networkRoomAdapter: NetworkRoomAdapter
        private set
    /**
     * Room state changed in place; loadNetworks hands the adapter a toList() copy, so later
     * changes here do not alter the rows shown until the next update.
     */
    val networkRooms = mutableListOf<NetworkRoom>()

    /**
     * Built in onCreate before any listener or receiver that uses them is attached.
     */
    private lateinit var connectionManager: ConnectionManager
    private lateinit var networkMonitor: NetworkMonitor
    private lateinit var usbDeviceAdapter: UsbDeviceAdapter

    // USB attach/detach and the answer to our permission request all refresh the device list
    private val usbReceiver = object : BroadcastReceiver() {
        // Runs on the main thread for each of the three actions registered in onCreate; whatever
        // the action, the list is enumerated again at the end, so a granted permission shows at
        // once as a changed row.
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> log("USB device attached", "INFO")
                UsbManager.ACTION_USB_DEVICE_DETACHED -> log("USB device detached", "WARN")
                // For the permission reply, a missing EXTRA_PERMISSION_GRANTED counts as a denial.
                UsbDeviceManager.ACTION_USB_PERMISSION ->
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        log("USB permission granted", "SUCCESS")
                    } else {
                        log("USB permission denied", "ERROR")
                    }
            }
            refreshUsbDevices()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // ApiClient is set up and given a virtual IP before anything below reads
        // ApiClient.virtualIp: the address label, the startup log line and any VPN start.
        ApiClient.init(this)
        ApiClient.getOrGenerateVirtualIp(this)
        connectionManager = ConnectionManager(this)
        // The transport callback is reposted to the UI thread before it rebuilds the address label
        // with the new transport name, since it writes to views.
        networkMonitor = NetworkMonitor(this) { transport ->
            runOnUiThread {
                updateIpAddressText(SyraroVpnService.isRunning(), ApiClient.virtualIp, UsbIpServer.USBIP_PORT,
                    transport, networkMonitor.getPhysicalIpv4Address())
            }
        }
        networkMonitor.start()

        // Row clicks go to onShareToggle; the list starts empty and refreshUsbDevices fills it.
        usbDeviceAdapter = UsbDeviceAdapter(emptyList()) { onShareToggle(it) }
        binding.rvLocalDevices.layoutManager = LinearLayoutManager(this)
        binding.rvLocalDevices.adapter = usbDeviceAdapter
        // Leaving calls a suspend function, so each click gets its own coroutine tied to this
        // activity's lifecycle.
        networkRoomAdapter = NetworkRoomAdapter(
            emptyList(),
            onLeaveRoom = { room -> lifecycleScope.launch { leaveNetworkRoom(room) } },
            onCopyIp = { ip -> copyToClipboard(ip, "member IP") }
        )
        binding.rvNetworkRooms.layoutManager = LinearLayoutManager(this)
        binding.rvNetworkRooms.adapter = networkRoomAdapter
        binding.tvVpnDeviceName.text = "${Build.MANUFACTURER} ${Build.MODEL}"

        binding.btnTabLocal.setOnClickListener { selectTab(true) }
        binding.btnTabVpn.setOnClickListener { selectTab(false) }
        binding.btnClearLog.setOnClickListener { binding.tvLogs.text = "" }
        binding.btnRefreshUsb.setOnClickListener {
            refreshUsbDevices()
            log("USB device list refreshed", "INFO")
        }
        binding.tvLocalIp.setOnClickListener {
            val host = if (SyraroVpnService.isRunning()) ApiClient.virtualIp else networkMonitor.getPhysicalIpv4Address()
            copyToClipboard("$host:${UsbIpServer.USBIP_PORT}", "USB/IP endpoint")
        }
        binding.btnVpnPower.setOnClickListener { toggleVpn() }
        binding.btnCreateNetwork.setOnClickListener {
            showNetworkDialog("Create Network", "Create") { name, pass -> createNetworkRoom(name, pass) }
        }
        binding.btnJoinNetwork.setOnClickListener {
            showNetworkDialog("Join Network", "Join") { name, pass -> joinNetworkRoom(name, pass) }
        }
        binding.btnRefreshNetworks.setOnClickListener { loadNetworks() }

        // Registered after usbDeviceAdapter exists, because every broadcast calls
        // refreshUsbDevices, which writes to it.
        registerReceiver(usbReceiver, IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(UsbDeviceManager.ACTION_USB_PERMISSION)
        })
        // Opens on the local tab and fills the USB list once without waiting for a broadcast.
        selectTab(true)
        refreshUsbDevices()
        log("Virtual IP ${ApiClient.virtualIp}", "INFO")

        // Registration is tried once; the loop runs whether or not it succeeded, and stops when
        // lifecycleScope is cancelled with the activity, since both isActive and delay observe
        // cancellation.
        lifecycleScope.launch {
            val registered = ApiClient.registerDevice(this@MainActivity)
            if (registered) {
                log("Registered with cloud as ${ApiClient.deviceUuid}", "SUCCESS")
            } else {
                log("Cloud registration failed", "ERROR")
            }
            // Each round sends the devices as enumerated right now and the current physical
            // address, then reloads rooms; the wait comes after, so the first heartbeat follows
            // registration at once.
            while (isActive) {
                ApiClient.sendHeartbeat(connectionManager.usbDeviceManager.enumerateRealDevices(),
                    networkMonitor.getPhysicalIpv4Address())
                loadNetworks()
                delay(HEARTBEAT_INTERVAL_MS)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The service clears its own running flag on revoke or a failed setup, so the screen
        // re-reads it each time it comes back rather than keeping the state of the last click.
        updateVpnUi(SyraroVpnService.isRunning(), ApiClient.virtualIp)
    }

    override fun onDestroy() {
        // Callbacks and broadcasts are stopped first, so none reach the views of a destroyed
        // activity.
        networkMonitor.stop()
        unregisterReceiver(usbReceiver)
        // Outlives the activity, so the notice goes out without holding up the main thread
        CoroutineScope(Dispatchers.IO).launch { ApiClient.sendOfflineNotice(applicationContext) }
        super.onDestroy()
    }

    /**
     * Appends one line such as "[14:03:27] [WARN] USB device detached"; the scroll is posted so it
     * runs after the appended text has been laid out.
     */
    fun log(message: String, level: String = "INFO") {
        val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        binding.tvLogs.append("[$time] [$level] $message\n")
        binding.svLog.post { binding.svLog.fullScroll(View.FOCUS_DOWN) }
    }

    /**
     * Returns at once, without suspending the caller. Rooms are synced from the cloud first, then
     * every online member of every room is probed in parallel and all probes are awaited, so
     * membership and latencies reach the adapter in a single update.
     */
    fun loadNetworks() {
        lifecycleScope.launch {
            syncNetworkRooms(DeviceDiscovery.discoverCloudRooms())
            networkRooms.flatMap { it.members }.filter { it.isOnline }.map { member ->
                async {
                    val ms = DeviceDiscovery.measurePeerLatencyMs(member.virtualIp)
                    // A result of zero or less leaves the member's previous latencyMs unchanged.
                    if (ms > 0) member.latencyMs = ms
                }
            }.awaitAll()
            networkRoomAdapter.updateList(networkRooms.toList())
        }
    }

    /**
     * Takes the state as arguments instead of asking the service, so callers can show the expected
     * state right after a start or stop; the address label is rebuilt from the same flag and IP.
     */
    fun updateVpnUi(vpnOn: Boolean, ip: String) {
        binding.btnVpnPower.setBackgroundResource(if (vpnOn) R.drawable.circle_power_on else R.drawable.circle_power_off)
        binding.ivPowerIcon.alpha = if (vpnOn) 1f else 0.6f
        binding.tvVpnStatusLabel.text = if (vpnOn) "VPN Connected" else "VPN Disconnected"
        binding.tvHeaderVpnBadge.text = if (vpnOn) "VPN ON" else "VPN OFF"
        binding.tvHeaderVpnBadge.setBackgroundResource(if (vpnOn) R.drawable.pill_green_bg else R.drawable.pill_amber_bg)
        binding.tvHeaderVpnBadge.setTextColor(ContextCompat.getColor(this, if (vpnOn) R.color.green_text else R.color.amber_text))
        binding.tvVpnVirtualIp.text = ip
        updateIpAddressText(vpnOn, ip, UsbIpServer.USBIP_PORT, networkMonitor.getActiveTransportName(),
            networkMonitor.getPhysicalIpv4Address())
    }

    /**
     * Exactly one panel is visible; styleTab paints the selected button in the primary colour and
     * the other in the card colour.
     */
    private fun selectTab(local: Boolean) {
        binding.layoutTabLocal.visibility = if (local) View.VISIBLE else View.GONE
        binding.layoutTabVpn.visibility = if (local) View.GONE else View.VISIBLE
        styleTab(binding.btnTabLocal, local)
        styleTab(binding.btnTabVpn, !local)
    }

    private fun styleTab(button: MaterialButton, selected: Boolean) {
        button.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(this, if (selected) R.color.primary else R.color.bg_card))
        button.setTextColor(ContextCompat.getColor(this, if (selected) android.R.color.white else R.color.text_secondary))
    }

    /**
     * Enumerates again on every call, so the rows, the empty-state text and the RecyclerView
     * visibility agree: with no devices only tvNoUsb shows.
     */
    private fun refreshUsbDevices() {
        val devices = connectionManager.usbDeviceManager.enumerateRealDevices()
        usbDeviceAdapter.updateList(devices)
        binding.tvNoUsb.visibility = if (devices.isEmpty()) View.VISIBLE else View.GONE
        binding.rvLocalDevices.visibility = if (devices.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Order matters: a shared device is stopped even if its permission has since gone; a device
     * without permission only triggers the system dialog, whose answer comes back through
     * usbReceiver; only a permitted, unshared device starts sharing.
     */
    private fun onShareToggle(device: UsbDeviceInfo) {
        when {
            device.isShared -> {
                connectionManager.stopSharingDevice(device)
                log("Stopped sharing ${device.name}", "INFO")
            }
            !device.hasPermission -> {
                connectionManager.usbDeviceManager.requestPermission(device.id)
                log("Asking USB permission for ${device.name}", "WARN")
            }
            else -> {
                connectionManager.startSharingDevice(device)
                log("Sharing ${device.name} as ${device.busId} on USB/IP port ${UsbIpServer.USBIP_PORT}", "SUCCESS")
            }
        }
        // Refreshes at once so the row shows the new sharing state; in the permission case the row
        // stays as it is until the broadcast arrives.
        refreshUsbDevices()
    }

    private fun toggleVpn() {
        // A running VPN is stopped without any prompt.
        if (SyraroVpnService.isRunning()) {
            connectionManager.stopVpn()
            log("VPN disconnected", "INFO")
            updateVpnUi(false, ApiClient.virtualIp)
            return
        }
        // VpnService.prepare returns null once the user has consented; otherwise its intent opens
        // the consent dialog and the reply arrives in onActivityResult under REQUEST_VPN_CONSENT.
        val consent = VpnService.prepare(this)
        if (consent != null) {
            startActivityForResult(consent, REQUEST_VPN_CONSENT)
        } else {
            startVpn()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_VPN_CONSENT) return
        // Any result other than RESULT_OK, a dismissed dialog included, is logged as a denial and
        // leaves the VPN off.
        if (resultCode == RESULT_OK) startVpn() else log("VPN permission denied", "ERROR")
    }

    /**
     * The screen shows the VPN as on as soon as the start is requested; if the service cannot
     * build the tunnel it clears its flag, and the updateVpnUi call in onResume shows the real
     * state.
     */
    private fun startVpn() {
        connectionManager.startVpn(ApiClient.virtualIp)
        log("VPN connecting as ${ApiClient.virtualIp}", "INFO")
        updateVpnUi(true, ApiClient.virtualIp)
    }

    private fun copyToClipboard(text: String, what: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(what, text))
        Toast.makeText(this, "Copied $text", Toast.LENGTH_SHORT).show()
        log("Copied $what $text", "INFO")
    }

    /**
     * The name is trimmed and the password passed as typed; empty fields are not rejected here.
     * onConfirm runs in lifecycleScope once the positive button is pressed, so it is cancelled
     * with the activity.
     */
    private fun showNetworkDialog(title: String, action: String, onConfirm: suspend (String, String) -> Unit) {
        val nameInput = EditText(this).apply { hint = "Network name" }
        val passInput = EditText(this).apply {
            hint = "Password"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // setPadding takes pixels, so this inset does not scale with screen density.
            setPadding(48, 16, 48, 0)
            addView(nameInput)
            addView(passInput)
        }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(form)
            .setPositiveButton(action) { _, _ ->
                lifecycleScope.launch { onConfirm(nameInput.text.toString().trim(), passInput.text.toString()) }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    companion object {
        /**
         * Wait in milliseconds between the end of one heartbeat round and the start of the next.
         */
        private const val HEARTBEAT_INTERVAL_MS = 30_000L
        /**
         * Request code that onActivityResult matches to recognise the VPN consent reply.
         */
        private const val REQUEST_VPN_CONSENT = 1001
    }
}
