/*
 * Claims the interfaces of one open device connection and keeps an index from each endpoint
 * (number plus direction) to the interface that owns it, so a transfer on an endpoint can claim
 * the right interface first. claimedInterfaces records every successful claim made here, and
 * releaseAllInterfaces releases exactly those. Every change to either map runs under one lock,
 * while ensureInterfaceForEndpoint first checks both concurrent maps without it. The index is
 * built at construction and rebuilt by claimAllInterfaces.
 */
package com.syraro.usb

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * Manages claiming USB interfaces and endpoints via the Android Host API.
 */
class UsbInterfaceManager(
    private val device: UsbDevice,
    private val connection: UsbDeviceConnection,
) {
    /**
     * Keyed by interface id, so alternate settings of one interface share a single entry, and the
     * most recently claimed UsbInterface replaces an earlier one.
     */
    private val claimedInterfaces = ConcurrentHashMap<Int, UsbInterface>()
    /**
     * The key pairs number with direction because an IN and an OUT endpoint may share a number; if
     * several interfaces list the same endpoint, the last one scanned wins.
     */
    private val endpointToInterface = ConcurrentHashMap<Pair<Int, Int>, Int>()
    private val lock = Any()

    init {
        rebuildEndpointIndex()
    }

    private fun rebuildEndpointIndex() {
        endpointToInterface.clear()
        for (index in 0 until device.interfaceCount) {
            val iface = device.getInterface(index)
            for (epIndex in 0 until iface.endpointCount) {
                val endpoint = iface.getEndpoint(epIndex)
                endpointToInterface[endpoint.endpointNumber to endpoint.direction] = iface.id
            }
        }
    }

    /**
     * Returns how many interfaces this call claimed, counting ones already claimed before; a
     * refused claim or an exception is logged and skipped, never thrown.
     */
    fun claimAllInterfaces(force: Boolean = true): Int {
        synchronized(lock) {
            rebuildEndpointIndex()
            var claimed = 0
            for (index in 0 until device.interfaceCount) {
                val iface = device.getInterface(index)
                try {
                    if (connection.claimInterface(iface, force)) {
                        claimedInterfaces[iface.id] = iface
                        claimed++
                    } else {
                        Log.w("SYRARO_USB", "Could not claim interface ${iface.id} on ${device.deviceName}")
                    }
                } catch (error: Exception) {
                    Log.w("SYRARO_USB", "Error claiming interface ${iface.id}: ${error.message}")
                }
            }
            return claimed
        }
    }

    fun ensureInterfaceForEndpoint(endpointNumber: Int, direction: Int): Boolean {
        // Lock-free fast path: a hit in both concurrent maps answers true without waiting on
        // claims in progress.
        val existingId = endpointToInterface[endpointNumber to direction]
        if (existingId != null && claimedInterfaces.containsKey(existingId)) return true

        return synchronized(lock) {
            // Checked again under the lock, since another thread may have claimed the interface
            // after the fast-path check.
            val lockedId = endpointToInterface[endpointNumber to direction]
            if (lockedId != null && claimedInterfaces.containsKey(lockedId)) return@synchronized true

            // Scans in interface order and stops at the first match, updating the index so later
            // fast-path hits agree; returns false if no interface lists the endpoint or the claim
            // fails.
            for (index in 0 until device.interfaceCount) {
                val iface = device.getInterface(index)
                for (epIndex in 0 until iface.endpointCount) {
                    val endpoint = iface.getEndpoint(epIndex)
                    if (endpoint.endpointNumber == endpointNumber && endpoint.direction == direction) {
                        endpointToInterface[endpointNumber to direction] = iface.id
                        if (claimedInterfaces.containsKey(iface.id)) return@synchronized true
                        val claimed = connection.claimInterface(iface, true)
                        if (claimed) claimedInterfaces[iface.id] = iface
                        return@synchronized claimed
                    }
                }
            }
            false
        }
    }

    /**
     * Matches configValue against UsbConfiguration.id; no match or an exception from
     * setConfiguration yields false.
     */
    fun selectConfiguration(configValue: Int): Boolean {
        synchronized(lock) {
            for (index in 0 until device.configurationCount) {
                val config = device.getConfiguration(index)
                if (config.id == configValue) {
                    return try {
                        connection.setConfiguration(config)
                    } catch (_: Exception) {
                        false
                    }
                }
            }
            return false
        }
    }

    fun selectAlternateInterface(interfaceId: Int, alternateSetting: Int): Boolean {
        synchronized(lock) {
            for (index in 0 until device.interfaceCount) {
                val iface = device.getInterface(index)
                // Both the id and the alternate setting must match, because each alternate setting
                // appears as its own UsbInterface.
                if (iface.id == interfaceId && iface.alternateSetting == alternateSetting) {
                    return try {
                        // Recording a claimed interface lets releaseAllInterfaces release it later.
                        if (connection.claimInterface(iface, true)) claimedInterfaces[interfaceId] = iface
                        // setInterface runs even if the claim was refused, and its result is what
                        // the method returns.
                        connection.setInterface(iface)
                    } catch (_: Exception) {
                        false
                    }
                }
            }
            return false
        }
    }

    fun releaseAllInterfaces() {
        synchronized(lock) {
            claimedInterfaces.values.forEach { iface ->
                try {
                    // A failed release is ignored so every remaining interface is still tried; the
                    // map is cleared afterwards in any case.
                    connection.releaseInterface(iface)
                } catch (_: Exception) {
                }
            }
            claimedInterfaces.clear()
        }
    }
}
