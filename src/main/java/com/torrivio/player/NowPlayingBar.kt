package com.torrivio.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 媒体库底部的正在播放条：点条进播放页，按钮暂停/继续。 */
@Composable
fun NowPlayingBar(title: String, playing: Boolean, onToggle: () -> Unit, onClick: () -> Unit) {
    val playingState = remember { mutableStateOf(playing) }
    playingState.value = playing
    Row(
        Modifier.fillMaxWidth().background(Color(0xFF1A1A1A)).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = Color.White, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        IconButton(onClick = onToggle) { PlayPauseIcon(playingState).Content() }
    }
}
