package com.torrivio.player.data

/** 局域网对端(名称、地址、端口与 PIN)。 */
data class LanPeer(
    val name: String,
    val ip: String,
    val port: Int,
    val pin: String,
)
