package com.torrivio.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player

/**
 * Detaches the listener from the player when the DisposableEffect leaves composition or restarts.
 */
private class PlayerListenerDisposable(
        private val player: Player,
        private val listener: Player.Listener
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
