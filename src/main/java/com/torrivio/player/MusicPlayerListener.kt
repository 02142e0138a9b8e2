/*
 * Copies a media3 player's state into Compose state holders after each batch of player events, and
 * shows a long toast when playback fails. Each onEvents call rewrites the playing flag, title,
 * artist, media id and an index label. Position and duration are updated only while draggingState
 * is false, so a value being dragged is not overwritten by player updates.
 */
package com.torrivio.player

import android.widget.Toast
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

internal class MusicPlayerListener(
        private val context: android.content.Context,
        private val playingState: androidx.compose.runtime.MutableState<Boolean>,
        private val titleState: androidx.compose.runtime.MutableState<String>,
        private val artistState: androidx.compose.runtime.MutableState<String>,
        private val mediaIdState: androidx.compose.runtime.MutableState<String>,
        private val indexTextState: androidx.compose.runtime.MutableState<String>,
        private val draggingState: androidx.compose.runtime.MutableState<Boolean>,
        private val positionState: androidx.compose.runtime.MutableLongState,
        private val durationState: androidx.compose.runtime.MutableLongState
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        Toast.makeText(context, "无法播放该音频", Toast.LENGTH_LONG).show()
    }

    /**
     * Reads the full player state without checking which events fired, so any event refreshes
     * every state holder.
     */
    override fun onEvents(
            player: Player,
            events: androidx.media3.common.Player.Events
    ) {
        playingState.value = player.isPlaying
        titleState.value = player.mediaMetadata.title?.toString().orEmpty()
        artistState.value = player.mediaMetadata.artist?.toString().orEmpty()
        mediaIdState.value = player.currentMediaItem?.mediaId.orEmpty()
        val total = player.mediaItemCount
        // currentMediaItemIndex is zero-based, so the first of 5 items shows as "1 / 5", and an
        // empty playlist gives an empty label.
        val index = player.currentMediaItemIndex + 1
        indexTextState.value = if (total <= 0) "" else "$index / $total"
        if (!draggingState.value) {
            // Clamped at zero because media3 reports an unknown time as the negative C.TIME_UNSET,
            // which would otherwise reach the UI.
            positionState.longValue = player.currentPosition.coerceAtLeast(0L)
            durationState.longValue = player.duration.coerceAtLeast(0L)
        }
    }
}
