/*
 * Binds one row per server through RemoteServerAdapter and checks what each row shows. It reads
 * the ping label, the connect button's text and the address. It then checks that clicks on a row's
 * remove and connect buttons reach the two callbacks with that row's server.
 */
package com.syraro.usb

import android.view.ContextThemeWrapper
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RemoteServerAdapterTest {

    @Test
    fun rowsShowStatusAndConnectStateAndPassClicksOn() {
        // Three cases: connected with a latency, a status without latency, and no status at all,
        // which the row shows as "Offline".
        val servers = listOf(
            RemoteServerInfo("10.99.0.7:3240", "Online", 12, isConnected = true),
            RemoteServerInfo("10.99.0.8:3240", "Port Closed"),
            RemoteServerInfo("10.99.0.9:3240")
        )
        val removed = mutableListOf<RemoteServerInfo>()
        val toggled = mutableListOf<RemoteServerInfo>()
        val adapter = RemoteServerAdapter(servers, { removed += it }, { toggled += it })
        // The parent carries the app theme because the row layout holds Material components, which
        // need a suitable theme to inflate.
        val parent = FrameLayout(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Syraro))
        // Each position gets its own holder, created with view type 0 and bound at once, so the
        // rows can be compared side by side.
        val rows = servers.indices.map { i -> adapter.onCreateViewHolder(parent, 0).also { adapter.onBindViewHolder(it, i) } }

        // The first row joins its status and its 12 ms latency into "Online (12ms)".
        assertEquals(listOf("Online (12ms)", "Port Closed", "Offline"), rows.map { it.tvPing.text.toString() })
        assertEquals(listOf("Disconnect", "Connect", "Connect"), rows.map { it.btnConnect.text.toString() })
        assertEquals("10.99.0.8:3240", rows[1].itemView.findViewById<TextView>(R.id.tv_server_address).text.toString())

        rows[2].btnRemove.performClick()
        // Found by layout id rather than through the holder, so the click tests the listener on
        // the view the layout names.
        rows[0].itemView.findViewById<MaterialButton>(R.id.btn_server_connect).performClick()
        // Only row 2's remove and row 0's connect were clicked, so each list must hold exactly
        // that one server.
        assertEquals(listOf(servers[2]), removed)
        assertEquals(listOf(servers[0]), toggled)
    }
}
