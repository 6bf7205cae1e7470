/*
 * Holds one remote server's address with its status, latency and connection flag, all of which can
 * be changed.
 */
package com.syraro.usb

data class RemoteServerInfo(
    val address: String,
    var status: String = "Checking...",
    var pingLatency: Int = 0,
    var isConnected: Boolean = false
)
