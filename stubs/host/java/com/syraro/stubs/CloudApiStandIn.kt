// Stand-in for the cloud API at ApiClient.baseUrl: an HTTP server on a loopback port that keeps agents
// and networks in memory, written from ApiClient's calls and the fields it reads (see README).
package com.syraro.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class CloudApiStandIn(port: Int = 0) {

    class Agent(val uuid: String) {
        var name = ""
        var type = ""
        var virtualIp = ""
        var osVersion = ""
        var token = ""
        var online = false
        var localDevices = JSONArray()
        var mobileIp = ""
    }

    class Network(val id: String, val name: String, val password: String, val creator: String) {
        val members = linkedSetOf<String>()
    }

    val agents = linkedMapOf<String, Agent>()
    val networks = linkedMapOf<String, Network>()
    private var nextHost = 10

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/api/v1/") { handle(it) }
        executor = Executors.newCachedThreadPool()
    }

    val url: String get() = "http://${server.address.address.hostAddress}:${server.address.port}/api/v1"

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val endpoint = exchange.requestURI.path.removePrefix("/api/v1/")
        val query = exchange.requestURI.query.orEmpty().split('&')
            .associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val body = exchange.requestBody.bufferedReader().readText().ifBlank { "{}" }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()
        val (status, reply) = try {
            synchronized(this) { route(exchange.requestMethod, endpoint, query, JSONObject(body), token) }
        } catch (e: Exception) {
            400 to error(e.message ?: "bad request")
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, endpoint: String, query: Map<String, String>, req: JSONObject, token: String):
        Pair<Int, JSONObject> {
        if (method == "POST" && endpoint == "agent/register") return 200 to register(req)
        val uuid = if (method == "GET") query["device_uuid"].orEmpty() else req.optString("device_uuid")
        val agent = agents[uuid]
        if (agent == null || agent.token != token) return 401 to error("Unknown device or invalid token")
        return when ("$method $endpoint") {
            "POST agent/heartbeat" -> {
                agent.online = true
                agent.localDevices = req.optJSONArray("local_devices") ?: JSONArray()
                agent.mobileIp = req.optString("mobile_ip")
                200 to ok()
            }
            "POST agent/offline" -> {
                agent.online = false
                200 to ok()
            }
            "POST network/create" -> {
                val name = req.optString("network_name").trim()
                when {
                    name.isEmpty() -> 400 to error("Network name is required")
                    networks.containsKey(name) -> 409 to error("Network '$name' already exists")
                    else -> {
                        val network = Network("net-${networks.size + 1}", name, req.optString("password"), uuid)
                        network.members += uuid
                        networks[name] = network
                        200 to ok().put("status", "created").put("network_id", network.id)
                    }
                }
            }
            "POST network/join" -> {
                val network = networks[req.optString("network_name").trim()]
                when {
                    network == null -> 404 to error("Network not found")
                    network.password != req.optString("password") -> 403 to error("Wrong network password")
                    else -> {
                        network.members += uuid
                        200 to ok().put("status", "joined").put("network_id", network.id)
                    }
                }
            }
            "POST network/leave" -> {
                val network = networks[req.optString("network_name").trim()]
                if (network != null && network.members.remove(uuid)) 200 to ok().put("status", "left")
                else 404 to error("Not a member of that network")
            }
            "GET network/list" -> {
                val list = JSONArray()
                networks.values.filter { uuid in it.members }.forEach { network ->
                    val members = JSONArray()
                    network.members.mapNotNull { agents[it] }.forEach { member ->
                        members.put(JSONObject()
                            .put("device_uuid", member.uuid)
                            .put("device_name", member.name)
                            .put("virtual_ip", member.virtualIp)
                            .put("is_online", if (member.online) 1 else 0)
                            .put("os_version", member.osVersion))
                    }
                    list.put(JSONObject()
                        .put("network_id", network.id)
                        .put("network_name", network.name)
                        .put("created_by_device_uuid", network.creator)
                        .put("members", members))
                }
                200 to ok().put("networks", list)
            }
            else -> 404 to error("No such endpoint: $endpoint")
        }
    }

    // A known device keeps its address; a new one gets the one it asks for unless another device holds it
    private fun register(req: JSONObject): JSONObject {
        val uuid = req.getString("device_uuid")
        val agent = agents.getOrPut(uuid) {
            Agent(uuid).apply {
                val asked = req.optString("virtual_ip")
                virtualIp = if (asked.isNotEmpty() && agents.values.none { it.virtualIp == asked }) asked else freeAddress()
            }
        }
        agent.name = req.optString("device_name", uuid)
        agent.type = req.optString("device_type")
        agent.osVersion = req.optString("os_version")
        agent.token = UUID.randomUUID().toString()
        agent.online = true
        return ok().put("agent_token", agent.token).put("virtual_ip", agent.virtualIp)
    }

    private fun freeAddress(): String {
        while (agents.values.any { it.virtualIp == "10.99.0.$nextHost" }) nextHost++
        return "10.99.0.${nextHost++}"
    }

    private fun ok() = JSONObject().put("success", true)

    private fun error(message: String) = JSONObject().put("success", false).put("error", message)

    companion object {
        /** Runs the stand-in on its own: the port is the first argument (8080 when none is given). */
        @JvmStatic
        fun main(args: Array<String>) {
            val cloud = CloudApiStandIn(args.firstOrNull()?.toInt() ?: 8080).start()
            println("Cloud API stand-in at ${cloud.url}")
            Thread.currentThread().join()
        }
    }
}
