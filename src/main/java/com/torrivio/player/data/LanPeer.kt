package com.torrivio.player.data

/** 局域网对端(名称、地址、端口与 PIN)。 */
data class LanPeer(
    val name: String,
    val ip: String,
    val port: Int,
    val pin: String,
    /** 中转（LanCloud）用的房间号；空时用 PIN。 */
    val room: String? = null,
)
