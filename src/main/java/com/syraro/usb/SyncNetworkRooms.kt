/*
 * Replaces the activity's room list and the adapter's contents with a freshly fetched list, then
 * switches between the empty-state view and the list. Before that, while the VPN service is not
 * running, it adopts this device's private-range virtual IP from the room members if it differs
 * from the stored one.
 */
package com.syraro.usb

import android.view.View

suspend fun MainActivity.syncNetworkRooms(list: List<NetworkRoom>) {
    // If we have joined rooms but VPN is not running, sync our virtual IP with our actual membership
    if (list.isNotEmpty() && !SyraroVpnService.isRunning()) {
        val allMembers = list.flatMap { it.members }
        // Picks the first member across all rooms whose device UUID is this device's and whose
        // virtual IP passes the RFC 1918 check.
        val actualMe = allMembers.find { it.deviceUuid == ApiClient.deviceUuid && ApiClient.isRfc1918Ip(it.virtualIp) }
        if (actualMe != null && actualMe.virtualIp != ApiClient.virtualIp) {
            ApiClient.setVirtualIp(this@syncNetworkRooms, actualMe.virtualIp)
            updateVpnUi(false, actualMe.virtualIp)
            log("Synced Virtual Mesh IP: ${actualMe.virtualIp}", "INFO")
        }
    }
    networkRooms.clear()
    networkRooms.addAll(list)
    // The adapter receives a copy made by toList, not the live networkRooms list.
    networkRoomAdapter.updateList(networkRooms.toList())
    // An empty list shows the empty-state layout and hides the recycler view; a non-empty list
    // does the reverse.
    binding.layoutEmptyNetworks.visibility = if (networkRooms.isEmpty()) View.VISIBLE else View.GONE
    binding.rvNetworkRooms.visibility = if (networkRooms.isEmpty()) View.GONE else View.VISIBLE
}
