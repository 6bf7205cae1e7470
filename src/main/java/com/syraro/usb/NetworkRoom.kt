/*
 * Groups members under a room id and owner, with an expanded flag for display.
 */
package com.syraro.usb

data class NetworkRoom(
    val id: String,
    val name: String,
    val ownerUuid: String,
    var isExpanded: Boolean = true,
    val members: MutableList<NetworkMember> = mutableListOf()
)
