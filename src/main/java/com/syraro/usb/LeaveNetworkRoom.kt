package com.syraro.usb

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.leaveNetworkRoom(room: NetworkRoom) {
    // The leave result is not checked; the toast and reload always follow.
    ApiClient.leaveNetwork(room.name)
    // Toast, log and reload run on the main thread.
    withContext(Dispatchers.Main) {
        Toast.makeText(this@leaveNetworkRoom, "Left network '${room.name}'", Toast.LENGTH_SHORT).show()
        log("Left virtual network '${room.name}'", "INFO")
        loadNetworks()
    }
}
