/*
 * Reacts to player events for a paged feed. When playback ends, it scrolls the pager one page on,
 * wrapping around to the first page. It also copies the player's play-when-ready flag into a
 * shared paused state.
 */
package com.torrivio.player

import android.net.Uri
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FeedPlayerListener(
    private val pager: PagerState,
    private val scope: CoroutineScope,
    private val items: MutableState<List<Pair<Uri, String>>>,
    private val paused: MutableState<Boolean>
) : Player.Listener {

    override fun onPlaybackStateChanged(state: Int) {
        // With zero or one item there is nowhere else to go, so the end of playback is ignored.
        if (state != Player.STATE_ENDED || items.value.size <= 1) return
        // Example: with 3 items, settled page 1 goes to 2, and page 2 wraps to 0.
        val nextIndex = if (pager.settledPage < items.value.lastIndex) pager.settledPage + 1 else 0
        scope.launch { pager.animateScrollToPage(nextIndex) }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        paused.value = !playWhenReady
    }
}
