/*
 * Sets the IP label from VPN and network state: the virtual endpoint when the VPN is on, an
 * offline hint when netType is "Offline", and otherwise both the LAN and mesh addresses.
 */
package com.syraro.usb

fun MainActivity.updateIpAddressText(vpnOn: Boolean, vIp: String, port: Int, netType: String, lanIp: String) {
    try {
        // VPN state is checked first, so with vpnOn true an "Offline" netType still shows the
        // virtual endpoint.
        binding.tvLocalIp.text = if (vpnOn) {
            "📡 USB/IP Endpoint: $vIp:$port (VPN Online • $netType • Tap to copy)"
        } else if (netType == "Offline") {
            "📡 Offline • Connect Wi-Fi or Mobile Data"
        } else {
            "📡 LAN USB/IP: $lanIp:$port | Mesh: $vIp:$port ($netType • Tap to copy)"
        }
    } catch (e: Exception) {
        // Failures while updating the label are ignored
    }
}
