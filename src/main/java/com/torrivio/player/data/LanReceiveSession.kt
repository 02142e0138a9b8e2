/*
 * Holds a receive session's PIN, name, address and port; stop only invokes the callback passed in
 * at construction, so whoever creates the session decides what stopping does.
 */
package com.torrivio.player.data

/** 接收会话(PIN 配对;stop 调用传入的停止回调)。 */
class LanReceiveSession(
    val pin: String,
    val name: String,
    val ip: String?,
    val port: Int,
    private val stopFn: () -> Unit,
) {
    fun stop() = stopFn()
}
