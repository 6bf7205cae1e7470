/*
 * Sends one JSON ping over UDP to a peer's discovery port and times the first reply, and passes
 * cloud room lookups to ApiClient. The ping runs on the IO dispatcher because send and receive
 * block.
 */
package com.syraro.usb

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

object DeviceDiscovery {

    const val DISCOVERY_UDP_PORT = 32035

    // Returns the round-trip time in milliseconds, or -1 if the peer did not answer
    suspend fun measurePeerLatencyMs(targetIp: String, timeoutMs: Int = 1200): Int = withContext(Dispatchers.IO) {
        var socket: DatagramSocket? = null
        try {
            socket = DatagramSocket()
            // Receive waits at most timeoutMs; a timeout throws and is reported as -1.
            socket.soTimeout = timeoutMs
            // The monotonic clock starts before the payload is built, so the measured time
            // includes serialization.
            val startedAt = System.nanoTime()
            val ping = JSONObject().apply {
                put("type", "PNX_PING")
                put("timestamp", System.currentTimeMillis() / 1000.0)
            }.toString().toByteArray()

            socket.send(DatagramPacket(ping, ping.size, InetAddress.getByName(targetIp), DISCOVERY_UDP_PORT))
            val receiveBuffer = ByteArray(1024)
            val response = DatagramPacket(receiveBuffer, receiveBuffer.size)
            // The first datagram to arrive ends the wait, and its sender and contents are not
            // inspected.
            socket.receive(response)
            val elapsedMs = ((System.nanoTime() - startedAt) / 1_000_000).toInt()
            // A reply in 0.4 ms truncates to 0 and is raised to 1, so success never reads as 0.
            maxOf(1, elapsedMs)
        } catch (_: Exception) {
            -1
        } finally {
            try {
                // Runs on every path, including timeouts and send failures.
                socket?.close()
            } catch (_: Exception) {}
        }
    }

    suspend fun discoverCloudRooms(): List<NetworkRoom> {
        return ApiClient.fetchNetworks()
    }
}
