/*
 * Displays USB devices in a RecyclerView as cards showing icon, name and bus, identifiers,
 * interface and endpoint counts, a sharing status pill and a share toggle. onBindViewHolder builds
 * all of the text from the entry at each position. The button passes that entry to the caller's
 * onShareToggle, and the adapter changes nothing itself. New state arrives through updateList,
 * which rebinds every row.
 */
package com.syraro.usb

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton

class UsbDeviceAdapter(
    private var devices: List<UsbDeviceInfo>,
    private val onShareToggle: (UsbDeviceInfo) -> Unit
) : RecyclerView.Adapter<UsbDeviceAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIcon: TextView = view.findViewById(R.id.tv_device_icon)
        val tvName: TextView = view.findViewById(R.id.tv_device_name)
        val tvDetails: TextView = view.findViewById(R.id.tv_device_details)
        val tvStatus: TextView = view.findViewById(R.id.tv_share_status)
        val btnShare: MaterialButton = view.findViewById(R.id.btn_share_device)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_usb_device, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val device = devices[position]

        holder.tvIcon.text = device.icon
        holder.tvName.text = "${device.name} (Bus ${device.busId})"
        
        // An empty serial shows as "N/A" when permission is held and as "Perm Required" otherwise.
        // A non-empty serial is shown as it is.
        val serialStr = device.serialNumber.ifEmpty { if (device.hasPermission) "N/A" else "Perm Required" }
        // Builds two lines. For example, interfaceCount 2 and endpointCount 3 give "... • 2 Ifc •
        // 3 EP (summary)" on the second line.
        holder.tvDetails.text = "VID: ${device.vidHex} | PID: ${device.pidHex} | S/N: $serialStr\n" +
                "${device.deviceClass} • ${device.interfaceCount} Ifc • ${device.endpointCount} EP (${device.endpointSummary})"

        // Update card status based on sharing status
        if (device.isShared) {
            // The shared branch ignores hasPermission, and the button becomes a red stop action.
            holder.tvStatus.text = "Shared (USB/IP 3240)"
            holder.tvStatus.setBackgroundResource(R.drawable.pill_blue_bg)
            holder.tvStatus.setTextColor(ContextCompat.getColor(holder.itemView.context, android.R.color.white))
            holder.btnShare.text = "🔴 Stop Sharing"
            holder.btnShare.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.red_button))
        } else {
            // Unshared devices always get the green pill. Only the text tells "Ready" apart from
            // "Grant USB".
            holder.tvStatus.text = if (device.hasPermission) "Ready" else "Grant USB"
            holder.tvStatus.setBackgroundResource(R.drawable.pill_green_bg)
            holder.tvStatus.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.green_text))
            holder.btnShare.text = "🟢 Share on Network"
            holder.btnShare.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.primary))
        }

        // The listener is reset on every bind so that a recycled holder reports this row's device.
        holder.btnShare.setOnClickListener {
            onShareToggle(device)
        }
    }

    override fun getItemCount(): Int = devices.size

    fun updateList(newDevices: List<UsbDeviceInfo>) {
        // Unlike RemoteServerAdapter, this keeps the caller's list itself rather than a copy.
        devices = newDevices
        notifyDataSetChanged()
    }
}
