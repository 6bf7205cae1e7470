/*
 * Displays remote servers in a RecyclerView, one row each, with the address, a status pill and
 * Connect/Disconnect and remove buttons. onBindViewHolder reads status, pingLatency and
 * isConnected from the entry at each position, and each button click hands that entry to the
 * caller's onRemove or onConnectToggle lambda. The adapter never changes entries itself. The
 * caller changes them and passes a new list to updateList, which rebinds every row.
 */
package com.syraro.usb

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton

class RemoteServerAdapter(
    private var servers: List<RemoteServerInfo>,
    private val onRemove: (RemoteServerInfo) -> Unit,
    private val onConnectToggle: (RemoteServerInfo) -> Unit
) : RecyclerView.Adapter<RemoteServerAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvAddress: TextView = view.findViewById(R.id.tv_server_address)
        val tvPing: TextView = view.findViewById(R.id.tv_server_ping)
        val btnRemove: MaterialButton = view.findViewById(R.id.btn_server_remove)
        val btnConnect: MaterialButton = view.findViewById(R.id.btn_server_connect)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_remote_server, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val server = servers[position]
        holder.tvAddress.text = server.address

        // Ping UI
        if (server.status.contains("Online", ignoreCase = true)) {
            // Status checks are case-insensitive substring tests taken in order, so "Online" wins
            // even if "Port Closed" also appears. Status "Online" with pingLatency 42 shows
            // "Online (42ms)".
            holder.tvPing.text = "Online (${server.pingLatency}ms)"
            holder.tvPing.setBackgroundResource(R.drawable.pill_green_bg)
            holder.tvPing.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.green_text))
        } else if (server.status.contains("Port Closed", ignoreCase = true)) {
            holder.tvPing.text = "Port Closed"
            holder.tvPing.setBackgroundResource(R.drawable.pill_amber_bg)
            holder.tvPing.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.amber_text))
        } else {
            // Any other status, including the default "Checking...", shows as "Offline".
            holder.tvPing.text = "Offline"
            holder.tvPing.setBackgroundResource(R.drawable.pill_amber_bg)
            holder.tvPing.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.amber_text))
        }

        // Connect button UI
        if (server.isConnected) {
            holder.btnConnect.text = "Disconnect"
            holder.btnConnect.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.red_button))
        } else {
            holder.btnConnect.text = "Connect"
            holder.btnConnect.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.primary))
        }

        // Listeners are reset on every bind so that a recycled holder calls back with this row's
        // server, not the one it showed before.
        holder.btnRemove.setOnClickListener {
            onRemove(server)
        }

        holder.btnConnect.setOnClickListener {
            onConnectToggle(server)
        }
    }

    override fun getItemCount(): Int = servers.size

    fun updateList(newServers: List<RemoteServerInfo>) {
        // Stores a copy of the list, so later edits to the caller's list do not change the rows.
        // The RemoteServerInfo objects are still shared.
        servers = newServers.toMutableList()
        notifyDataSetChanged()
    }
}
