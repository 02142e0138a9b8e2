/*
 * Draws the edit screen's play/pause icon from a shared playing flag, and PlayPauseButton wraps a
 * fresh PlayPauseIcon around that flag on each call.
 */
package com.torrivio.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

class PlayPauseIcon(private val playing: MutableState<Boolean>) {
    @Composable
    fun Content() {
        // Shows the pause glyph while playing is true and the play arrow otherwise; the content
        // description stays the same in both states.
        Icon(
            if (playing.value) Icons.Default.Pause else Icons.Default.PlayArrow,
            "播放", tint = Color.White,
        )
    }
}

/** 剪辑页标题栏的播放/暂停按钮图标。 */
@Composable
fun PlayPauseButton(playing: MutableState<Boolean>) = PlayPauseIcon(playing).Content()
