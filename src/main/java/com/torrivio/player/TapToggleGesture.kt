package com.torrivio.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.pager.PagerState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

/**
 * Detects taps on one pager page and toggles the player between playing and paused. It acts only
 * when that page is the settled one, so taps on other pages do nothing.
 */
internal suspend fun PointerInputScope.tapToggle(page: Int, pager: PagerState, player: ExoPlayer) {
    detectTapGestures(
        onTap = {
            if (page == pager.settledPage) {
                if (player.playWhenReady) player.pause() else player.play()
            }
        }
    )
}
