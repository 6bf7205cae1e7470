/*
 * Asks ApiClient to leave the given room by its name, then reports the outcome on the main thread.
 * Only success logs at INFO level and reloads the list; failure shows the server's error text.
 */
package com.syraro.usb

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.leaveNetworkRoom(room: NetworkRoom) {
    val res = ApiClient.leaveNetwork(room.name)
    withContext(Dispatchers.Main) {
        // Either a true "success" flag or status "left" counts as success.
        if (res?.optBoolean("success", false) == true || res?.optString("status") == "left") {
            Toast.makeText(this@leaveNetworkRoom, "Left network '${room.name}'", Toast.LENGTH_SHORT).show()
            log("Left virtual network '${room.name}'", "INFO")
            loadNetworks()
        } else {
            // With a null response the message names the room; otherwise "error" is used, or
            // "message" when "error" is empty.
            val errMsg = res?.optString("error")?.ifEmpty { res.optString("message") } ?: "Could not leave '${room.name}'"
            Toast.makeText(this@leaveNetworkRoom, errMsg, Toast.LENGTH_LONG).show()
        }
    }
}
