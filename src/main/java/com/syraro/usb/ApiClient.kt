/*
 * Keeps the agent's server identity, token, license fields and virtual address in one process-wide
 * object, and exchanges JSON with an HTTP API through HttpURLConnection. init should run first: it
 * loads or builds the device identifier and restores the stored token, and every later request
 * carries that token as a bearer header when it is non-empty. Network, registration and heartbeat
 * calls build payloads from the shared fields and send them on the IO dispatcher through post or
 * get. They then copy any returned token or assigned address back into those fields, and sometimes
 * into SharedPreferences. TLS for both HttpURLConnection and OkHttp is built from the platform's
 * default trust manager and hostname verifier.
 */
package com.syraro.usb

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.security.KeyStore
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * API client and state manager for the SYRARO Android agent
 */
object ApiClient {
    /**
     * Preferences file that holds device_uuid, agent_token, license_key and virtual_ip, always
     * opened in private mode.
     */
    private const val PREFS_NAME = "syraro_cloud_prefs"
    
    /**
     * Built on first use from trustManager, which is declared below; both are lazy, so the
     * declaration order only matters if one of them is read during object initialization. Passing
     * null key managers means no client certificate is offered.
     */
    private val sslSocketFactory by lazy {
        val trustManagers = arrayOf<TrustManager>(trustManager)
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, trustManagers, java.security.SecureRandom())
        sslContext.socketFactory
    }
    /**
     * The platform default verifier, shared by configureConnectionSsl and applySslConfig.
     */
    private val hostnameVerifier: HostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()

    // Platform default trust manager, validating server certificates against the system trust store
    private val trustManager: X509TrustManager by lazy {
        // Initialising with a null KeyStore loads the system trust store. If no X509TrustManager
        // is returned, first() throws on first access, and both callers below catch that.
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    // Server connection and device identity
    const val DEFAULT_MASTER_KEY = "PNX-PRO-SELF-HOSTED"
    /**
     * Endpoint paths are appended after a slash, so "network/create" becomes
     * ".../api/v1/network/create"; the value should therefore not end with a slash.
     */
    var baseUrl = "https://server.example/api/v1"
    /**
     * Empty until init runs, so any payload built before then carries an empty device_uuid.
     */
    var deviceUuid = ""
        private set
    /**
     * Set by init, registerDevice, createNetwork and joinNetwork, but only init reads it from
     * preferences and only registerDevice writes it back.
     */
    var agentToken = ""
        private set
    
    // License status
    var licenseKey = DEFAULT_MASTER_KEY
    /**
     * No method of this object changes these license fields; licenseKey is the only one reloaded,
     * by init.
     */
    var planType = "Self-Hosted"
    var isLicenseValid = true
    var subscriptionStatus = "ACTIVE"
    var daysRemaining = 365
    var isLocked = false
    var expiresAt: String? = null

    // Virtual IP Management
    var virtualIp = "10.99.1.85"
    /**
     * Not read or written by any method of this object.
     */
    var latestNotification: JSONObject? = null

    fun isRfc1918Ip(ip: String?): Boolean {
        if (ip.isNullOrEmpty()) return false
        val parts = ip.split(".")
        if (parts.size != 4) return false
        val p1 = parts[0].toIntOrNull() ?: return false
        val p2 = parts[1].toIntOrNull() ?: return false
        val p3 = parts[2].toIntOrNull() ?: return false
        val p4 = parts[3].toIntOrNull() ?: return false
        // Rejects values such as "-1" that toIntOrNull would still parse.
        if (p1 !in 0..255 || p2 !in 0..255 || p3 !in 0..255 || p4 !in 0..255) return false
        if (p1 == 10) return true
        if (p1 == 172 && p2 in 16..31) return true
        if (p1 == 192 && p2 == 168) return true
        return false
    }

    /**
     * Returns the stored address if it is a valid private one; otherwise it derives one from a
     * hash of the device id, stores it and returns it.
     */
    fun getOrGenerateVirtualIp(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val saved = prefs.getString("virtual_ip", null)
        
        // saved is non-null here, because isRfc1918Ip returns false for null or empty input.
        if (isRfc1918Ip(saved) && !saved!!.startsWith("26.")) {
            virtualIp = saved
            return saved
        }
        
        // Automatically generate and save a fresh virtual RFC 1918 IP
        val uuid = deviceUuid.ifEmpty { android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: "SYRARO-ANDROID" }
        // The hash gives the same result for the same id, but if this runs before init, deviceUuid
        // is empty and ANDROID_ID is hashed instead. For example, hashBase 1000 gives octet3 =
        // 1000 % 253 + 1 = 242 and octet4 = (3 % 252) + 2 = 5, so the address is 10.99.242.5.
        val hashBase = Math.abs(uuid.hashCode())
        val octet3 = (hashBase % 253) + 1
        val octet4 = (hashBase / 253 % 252) + 2
        val newGeneratedIp = "10.99.$octet3.$octet4"
        
        // apply() saves in the background, while the in-memory field is updated at once.
        prefs.edit().putString("virtual_ip", newGeneratedIp).apply()
        virtualIp = newGeneratedIp
        return newGeneratedIp
    }

    /**
     * Addresses that are not private are silently ignored, and the previous value stays both in
     * memory and in storage.
     */
    fun setVirtualIp(context: Context, newIp: String) {
        if (isRfc1918Ip(newIp)) {
            virtualIp = newIp
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString("virtual_ip", newIp)
                .apply()
        }
    }

    /**
     * Returns the raw response, or null if the request or parsing fails. A returned token is kept
     * in memory only, not saved to preferences.
     */
    suspend fun createNetwork(name: String, pass: String): JSONObject? {
        return withContext(Dispatchers.IO) {
            val payload = JSONObject().apply {
                put("network_name", name)
                put("password", pass)
                put("device_uuid", deviceUuid)
                put("device_name", "${Build.MANUFACTURER} ${Build.MODEL} (Android)")
                put("virtual_ip", virtualIp)
            }
            val resp = post("network/create", payload)
            // optString gives "" when agent_token is absent, so the code then falls back to
            // "token". If resp is null, newToken is null and the current token is kept.
            val newToken = resp?.optString("agent_token")?.ifEmpty { resp.optString("token") }
            if (!newToken.isNullOrEmpty()) {
                agentToken = newToken
            }
            resp
        }
    }

    /**
     * Same flow as createNetwork, but against network/join.
     */
    suspend fun joinNetwork(name: String, pass: String): JSONObject? {
        return withContext(Dispatchers.IO) {
            val payload = JSONObject().apply {
                put("network_name", name)
                put("password", pass)
                put("device_uuid", deviceUuid)
                put("device_name", "${Build.MANUFACTURER} ${Build.MODEL} (Android)")
                put("virtual_ip", virtualIp)
            }
            val resp = post("network/join", payload)
            val newToken = resp?.optString("agent_token")?.ifEmpty { resp.optString("token") }
            if (!newToken.isNullOrEmpty()) {
                agentToken = newToken
            }
            resp
        }
    }

    /**
     * Only tells the server; agentToken and the local address are left as they are.
     */
    suspend fun leaveNetwork(name: String): JSONObject? {
        return withContext(Dispatchers.IO) {
            val payload = JSONObject().apply {
                put("network_name", name)
                put("device_uuid", deviceUuid)
            }
            post("network/leave", payload)
        }
    }

    /**
     * Returns an empty list if the response is null or has neither a success flag nor a networks
     * key. The catch sits outside the loops, so rooms added before an exception are still
     * returned.
     */
    suspend fun fetchNetworks(): List<NetworkRoom> {
        return withContext(Dispatchers.IO) {
            val networksList = mutableListOf<NetworkRoom>()
            try {
                // deviceUuid is placed into the query string without URL encoding.
                val resp = get("network/list?device_uuid=$deviceUuid")
                if (resp != null && (resp.optBoolean("success", false) || resp.has("networks"))) {
                    val arr = resp.optJSONArray("networks") ?: JSONArray()
                    for (i in 0 until arr.length()) {
                        val net = arr.getJSONObject(i)
                        // Each field has its own fallback; a missing network_id becomes the array
                        // index as a string.
                        val networkId = net.optString("network_id", i.toString())
                        val networkName = net.optString("network_name", net.optString("name", "Network"))
                        val creator = net.optString("created_by_device_uuid", "")
                        
                        val room = NetworkRoom(networkId, networkName, creator)
                        
                        // The "members" array takes precedence over "peers".
                        val peersArr = net.optJSONArray("members") ?: net.optJSONArray("peers") ?: JSONArray()
                        for (j in 0 until peersArr.length()) {
                            val peer = peersArr.getJSONObject(j)
                            // Accepts numeric or boolean flags: 1 means online and 0 means
                            // offline. A JSON true makes optInt return -1, so the boolean reader
                            // handles it, with "online" as a second key.
                            val onVal = peer.optInt("is_online", -1)
                            val isOnline = if (onVal != -1) {
                                onVal == 1
                            } else {
                                peer.optBoolean("is_online", peer.optBoolean("online", false))
                            }
                            val ip = peer.optString("virtual_ip", peer.optString("ip", ""))
                            // Peers with neither virtual_ip nor ip are skipped, and a missing
                            // device_uuid falls back to the IP.
                            if (ip.isNotEmpty()) {
                                room.members.add(NetworkMember(
                                    peer.optString("device_uuid", ip),
                                    peer.optString("device_name", peer.optString("hostname", "Device")),
                                    ip,
                                    isOnline,
                                    peer.optInt("ping_latency", 0),
                                    peer.optString("os_version", "Windows")
                                ))
                            }
                        }
                        networksList.add(room)
                    }
                }
            } catch (e: Exception) {
                Log.e("SYRARO", "fetchNetworks error: ${e.message}")
            }
            networksList
        }
    }

    /**
     * Builds the identifier only once and then reuses the stored value. For a model "Demo Phone"
     * with an ANDROID_ID ending "a1b2c3", it becomes "AND-Demo-Phone-a1b2c3"; if ANDROID_ID is
     * missing, the suffix is "MOB".
     */
    fun init(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        var uuid = prefs.getString("device_uuid", null)
        if (uuid.isNullOrEmpty()) {
            val androidId = try {
                android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: ""
            } catch (e: Exception) {
                ""
            }
            val model = Build.MODEL.replace(" ", "-")
            val sfx = androidId.takeLast(6).ifEmpty { "MOB" }
            uuid = "AND-$model-$sfx"
            prefs.edit().putString("device_uuid", uuid).apply()
        }
        deviceUuid = uuid

        // A missing key and an empty stored key both fall back to DEFAULT_MASTER_KEY.
        licenseKey = prefs.getString("license_key", null)?.ifEmpty { DEFAULT_MASTER_KEY } ?: DEFAULT_MASTER_KEY
        agentToken = prefs.getString("agent_token", "") ?: ""
    }

    /**
     * The token is saved to preferences, and an assigned address is applied, only when a context
     * is passed. Returns true only for success=true or status "registered"; a null response gives
     * false.
     */
    suspend fun registerDevice(context: Context? = null): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val payload = JSONObject().apply {
                    put("device_uuid", deviceUuid)
                    put("device_name", "${Build.MANUFACTURER} ${Build.MODEL} (Android)")
                    put("device_type", "android")
                    put("virtual_ip", virtualIp)
                    put("os_version", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
                    put("app_version", "3.0.0")
                }
                val respJson = post("agent/register", payload)
                val token = respJson?.optString("agent_token")?.ifEmpty { respJson.optString("token") }
                if (!token.isNullOrEmpty()) {
                    agentToken = token
                    if (context != null) {
                        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("agent_token", token).apply()
                    }
                }
                
                // Prefers virtual_ip and falls back to assigned_ip; the address is only applied if
                // it passes isRfc1918Ip.
                val assignedIp = respJson?.optString("virtual_ip")?.ifEmpty { respJson.optString("assigned_ip") }
                if (!assignedIp.isNullOrEmpty() && isRfc1918Ip(assignedIp) && context != null) {
                    setVirtualIp(context, assignedIp)
                }
                
                respJson?.optBoolean("success", false) == true || respJson?.optString("status") == "registered"
            } catch (e: Exception) {
                Log.e("SYRARO", "Register error: ${e.message}")
                false
            }
        }
    }

    /**
     * Sends every local device together with the agent's identity; the result is true only for
     * success=true or status "ok".
     */
    suspend fun sendHeartbeat(localDevices: List<UsbDeviceInfo>, mobileIp: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val devArray = JSONArray()
                localDevices.forEach { dev ->
                    val devJson = JSONObject().apply {
                        put("id", dev.id.toString())
                        put("busid", dev.busId)
                        put("name", dev.name)
                        put("vid", dev.vidHex)
                        put("pid", dev.pidHex)
                        put("manufacturer", dev.manufacturer)
                        put("serial", dev.serialNumber)
                        put("device_class", dev.deviceClass)
                        put("interface_count", dev.interfaceCount)
                        put("endpoint_count", dev.endpointCount)
                        put("is_shared", dev.isShared)
                        // Every device reports the same server port, and status is derived from
                        // isShared alone.
                        put("usbip_port", UsbIpServer.USBIP_PORT)
                        put("status", if (dev.isShared) "shared" else "plugged")
                    }
                    devArray.put(devJson)
                }

                val payload = JSONObject().apply {
                    put("device_uuid", deviceUuid)
                    put("device_name", "${Build.MANUFACTURER} ${Build.MODEL} (Android)")
                    put("device_type", "android")
                    put("virtual_ip", virtualIp)
                    put("local_devices", devArray)
                    put("mobile_ip", mobileIp)
                }
                val respJson = post("agent/heartbeat", payload)
                
                respJson?.optBoolean("success", false) == true || respJson?.optString("status") == "ok"
            } catch (e: Exception) {
                // Failures are swallowed here without logging, unlike in registerDevice and
                // fetchNetworks.
                false
            }
        }
    }

    suspend fun sendOfflineNotice(context: Context? = null): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val payload = JSONObject().apply {
                    put("device_uuid", deviceUuid)
                    put("virtual_ip", virtualIp)
                    put("status", "offline")
                    put("is_offline", true)
                }
                val respJson = post("agent/offline", payload)
                // True whenever any JSON body was parsed, including a body read from an error
                // response.
                respJson != null
            } catch (e: Exception) {
                false
            }
        }
    }

    /**
     * Only HTTPS connections are changed. If the lazy TLS setup throws, the exception is swallowed
     * and the connection keeps its defaults.
     */
    private fun configureConnectionSsl(conn: HttpURLConnection) {
        if (conn is HttpsURLConnection) {
            try {
                conn.sslSocketFactory = sslSocketFactory
                conn.hostnameVerifier = hostnameVerifier
            } catch (e: Exception) {}
        }
    }

    /**
     * If the lazy TLS setup throws, the builder is returned unchanged, so OkHttp uses its own
     * defaults.
     */
    fun applySslConfig(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        return try {
            builder.sslSocketFactory(sslSocketFactory, trustManager)
                   .hostnameVerifier(hostnameVerifier)
        } catch (e: Exception) {
            builder
        }
    }

    /**
     * Returns the parsed body or null. Non-2xx bodies are read from errorStream, so a JSON error
     * reply comes back as a normal object and callers must check its fields.
     */
    internal fun post(endpoint: String, payload: JSONObject): JSONObject? {
        var conn: HttpURLConnection? = null
        return try {
            val url = java.net.URL("$baseUrl/$endpoint")
            conn = url.openConnection() as HttpURLConnection
            configureConnectionSsl(conn)
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("User-Agent", "SYRARO-Android/3.0.0")
            if (agentToken.isNotEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer $agentToken")
            }
            // 8-second limits apply separately to connecting and to reading.
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.doOutput = true
            // use closes the writer and flushes the body. No charset is given, so the platform
            // default is used, which on Android is UTF-8.
            OutputStreamWriter(conn.outputStream).use { it.write(payload.toString()) }
            // Reading responseCode completes the request. A null errorStream makes the reader
            // throw, which ends up returning null.
            val responseStream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
            val text = BufferedReader(InputStreamReader(responseStream)).use { it.readText() }
            JSONObject(text)
        } catch (e: Exception) {
            null
        } finally {
            // Runs on both the success path and the failure path.
            conn?.disconnect()
        }
    }

    /**
     * Same handling as post, but with no body; the endpoint may carry its own query string.
     */
    internal fun get(endpoint: String): JSONObject? {
        var conn: HttpURLConnection? = null
        return try {
            val url = java.net.URL("$baseUrl/$endpoint")
            conn = url.openConnection() as HttpURLConnection
            configureConnectionSsl(conn)
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", "SYRARO-Android/3.0.0")
            if (agentToken.isNotEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer $agentToken")
            }
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            val responseStream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
            val text = BufferedReader(InputStreamReader(responseStream)).use { it.readText() }
            JSONObject(text)
        } catch (e: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }
}
