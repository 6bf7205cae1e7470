/*
 * Asks ApiClient to create a network with the given name and password, then switches to the main
 * thread to report the result by toast. On success it also logs the event and reloads the room
 * list through loadNetworks.
 */
package com.syraro.usb

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.createNetworkRoom(name: String, pass: String) {
    val res = ApiClient.createNetwork(name, pass)
    withContext(Dispatchers.Main) {
        if (res?.optBoolean("success", false) == true || res?.optString("status") == "created") {
            Toast.makeText(this@createNetworkRoom, "Network '$name' created!", Toast.LENGTH_SHORT).show()
            log("Created virtual network '$name'", "SUCCESS")
            loadNetworks()
        } else {
            // A null response gives the fixed text; otherwise an empty or absent "error" falls
            // back to "message".
            val errMsg = res?.optString("error")?.ifEmpty { res.optString("message") } ?: "Creation failed"
            Toast.makeText(this@createNetworkRoom, errMsg, Toast.LENGTH_LONG).show()
        }
    }
}
