/*
 * Shows each room as a collapsible card listing its members, and hands the leave and per-member
 * copy-address actions back to the caller's callbacks. onBindViewHolder reads the room's expanded
 * flag to set the header arrow and section visibility. It also rebuilds the member rows from
 * scratch on every bind. Tapping a header flips isExpanded on the shared NetworkRoom object itself
 * and rebinds that row. The flag therefore lasts until updateList swaps in new room objects and
 * redraws everything.
 */
package com.syraro.usb

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton

class NetworkRoomAdapter(
    private var rooms: List<NetworkRoom>,
    private val onLeaveRoom: (NetworkRoom) -> Unit,
    private val onCopyIp: (String) -> Unit
) : RecyclerView.Adapter<NetworkRoomAdapter.ViewHolder>() {

    /**
     * Caches the views of one room card so binding does not repeat the lookups.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val layoutHeader: View = view.findViewById(R.id.layout_room_header)
        val tvName: TextView = view.findViewById(R.id.tv_room_name)
        val tvBadge: TextView = view.findViewById(R.id.tv_room_badge)
        val tvArrow: TextView = view.findViewById(R.id.tv_room_arrow)
        val layoutMembers: ViewGroup = view.findViewById(R.id.layout_members_container)
        val divider: View = view.findViewById(R.id.room_divider)
        val layoutActions: View = view.findViewById(R.id.layout_room_actions)
        val btnLeave: MaterialButton = view.findViewById(R.id.btn_leave_room)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_network_room, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val room = rooms[position]
        holder.tvName.text = room.name
        
        // Badge example: three members with two online shows 2 Online / 3; an empty room shows 0
        // Online / 0.
        val onlineCount = room.members.count { it.isOnline }
        val totalCount = room.members.size
        holder.tvBadge.text = "$onlineCount Online / $totalCount"

        holder.tvArrow.text = if (room.isExpanded) "▲" else "▼"

        // The members, divider and actions sections hide together when the room is collapsed.
        holder.layoutMembers.visibility = if (room.isExpanded) View.VISIBLE else View.GONE
        holder.divider.visibility = if (room.isExpanded) View.VISIBLE else View.GONE
        holder.layoutActions.visibility = if (room.isExpanded) View.VISIBLE else View.GONE

        holder.layoutHeader.setOnClickListener {
            // Mutates the room object that the caller also holds, so the expansion state persists
            // across rebinds.
            room.isExpanded = !room.isExpanded
            notifyItemChanged(position)
        }

        holder.btnLeave.setOnClickListener {
            onLeaveRoom(room)
        }

        // Populate members views
        holder.layoutMembers.removeAllViews()
        // The container was emptied just above because a recycled holder still has the previous
        // room's rows; each member then gets one freshly inflated row.
        val inflater = LayoutInflater.from(holder.itemView.context)
        for (member in room.members) {
            val memberView = inflater.inflate(R.layout.item_network_member, holder.layoutMembers, false)
            val tvDot = memberView.findViewById<TextView>(R.id.tv_member_dot)
            val tvName = memberView.findViewById<TextView>(R.id.tv_member_name)
            val tvIp = memberView.findViewById<TextView>(R.id.tv_member_ip)
            val tvPing = memberView.findViewById<TextView>(R.id.tv_member_ping)
            val btnCopy = memberView.findViewById<TextView>(R.id.btn_copy_ip)

            tvDot.text = if (member.isOnline) "🟢" else "⚪"
            // Strips any existing platform suffix and then reapplies one, so a suffix never shows
            // twice. For example, name Desk (Windows) with os Android becomes Desk (Android).
            val cleanName = member.name.replace(" (Windows)", "").replace(" (Android)", "")
            // Android wins if it appears in either the name or the os; anything else is labelled
            // Windows.
            val suffix = if (member.name.contains("Android", ignoreCase = true) || member.os.contains("Android", ignoreCase = true)) "Android" else "Windows"
            tvName.text = "$cleanName ($suffix)"
            tvIp.text = member.virtualIp

            if (member.isOnline) {
                // A latency of zero or less shows Online instead of a millisecond value; for
                // example, 0 gives Online and 42 gives 42 ms.
                tvPing.text = if (member.latencyMs > 0) "${member.latencyMs} ms" else "Online"
                tvPing.setBackgroundResource(R.drawable.pill_green_bg)
                tvPing.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.green_text))
            } else {
                tvPing.text = "Offline"
                tvPing.setBackgroundResource(R.drawable.pill_amber_bg)
                tvPing.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.amber_text))
            }

            btnCopy.setOnClickListener {
                // Passes the member's virtual address, not its display name.
                onCopyIp(member.virtualIp)
            }

            holder.layoutMembers.addView(memberView)
        }
    }

    override fun getItemCount(): Int = rooms.size

    /**
     * Replaces the whole list and redraws every row, with no per-item diffing.
     */
    fun updateList(newRooms: List<NetworkRoom>) {
        this.rooms = newRooms.toMutableList()
        notifyDataSetChanged()
    }
}
