// Stand-in for the peer agents of a mesh: answers each PNX_PING datagram on UDP 32035 of this machine's
// loopback address, so DeviceDiscovery measures a real round trip (see README).
package com.syraro.stubs

import com.syraro.usb.DeviceDiscovery
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread
import org.json.JSONObject

class PeerAgentStandIn : AutoCloseable {

    private val socket = DatagramSocket(null).apply {
        reuseAddress = true
        bind(InetSocketAddress(InetAddress.getLoopbackAddress(), DeviceDiscovery.DISCOVERY_UDP_PORT))
    }

    /** The address a peer member gives as its virtual_ip to be reached here. */
    val address: String = socket.localAddress.hostAddress

    init {
        thread(isDaemon = true, name = "peer-agent") {
            val buffer = ByteArray(1024)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                    val ping = JSONObject(String(packet.data, 0, packet.length))
                    if (ping.optString("type") != "PNX_PING") continue
                    val pong = JSONObject().put("type", "PNX_PONG").put("timestamp", ping.opt("timestamp")).toString().toByteArray()
                    socket.send(DatagramPacket(pong, pong.size, packet.socketAddress))
                } catch (e: Exception) {
                    // a closed socket ends the loop; a datagram that is not JSON is ignored
                }
            }
        }
    }

    override fun close() = socket.close()
}
