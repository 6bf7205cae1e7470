/*
 * Asks ApiClient to join the named network with the password, then on the main thread shows the
 * result as a toast. On success it also logs the event and refreshes the list through
 * loadNetworks.
 */
package com.syraro.usb

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.joinNetworkRoom(name: String, pass: String) {
    val res = ApiClient.joinNetwork(name, pass)
    withContext(Dispatchers.Main) {
        // A true "success" flag or status "joined" counts as success; a null response makes both
        // checks false.
        if (res?.optBoolean("success", false) == true || res?.optString("status") == "joined") {
            Toast.makeText(this@joinNetworkRoom, "Joined '$name'!", Toast.LENGTH_SHORT).show()
            log("Joined virtual network '$name'", "SUCCESS")
            loadNetworks()
        } else {
            val errMsg = res?.optString("error")?.ifEmpty { res.optString("message") } ?: "Invalid credentials or network not found"
            Toast.makeText(this@joinNetworkRoom, errMsg, Toast.LENGTH_LONG).show()
        }
    }
}
