package com.torrivio.player

import androidx.compose.runtime.Composable
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaType

/** 媒体库页里的一项：音乐和小说是列表行，其余是网格卡片（长按打开菜单）。 */
@Composable
fun MediaRow(m: LocalMedia, onPlay: () -> Unit, onMore: () -> Unit) {
    if (m.type == MediaType.MUSIC || m.type == MediaType.NOVEL) {
        MusicRow(m, false, onPlay, onMore, onMore)
    } else {
        MediaCard(m, onPlay, onMore)
    }
}
