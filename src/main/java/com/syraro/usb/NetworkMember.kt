/*
 * Holds one room member's identity, virtual address, online state and latency.
 */
package com.syraro.usb

data class NetworkMember(
    val deviceUuid: String,
    val name: String,
    val virtualIp: String,
    var isOnline: Boolean = true,
    var latencyMs: Int = 0,
    val os: String = "Windows"
)
