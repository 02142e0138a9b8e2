package com.torrivio.player.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 本次会话是否已解锁。解锁后一直有效，直到 TorriVioApp 发现真正离开应用时 lock()。
 */
object AuthSession {
    private val state = MutableStateFlow(false)

    val unlocked: StateFlow<Boolean> = state

    fun isUnlocked(): Boolean = state.value

    fun unlock() {
        state.value = true
    }

    fun lock() {
        state.value = false
    }
}
