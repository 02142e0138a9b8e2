package com.torrivio.player

import com.torrivio.player.data.MediaType

/**
 * 各页导入时接受的类型：视频页和图片页一次可选视频和图片，软件会自动分开；其余页只收本页类型
 * （小说页的音频由仓库按有声书收下）。
 */
fun allowedTypes(tab: MediaType): Set<MediaType> = when (tab) {
    MediaType.VIDEO, MediaType.IMAGE -> setOf(MediaType.VIDEO, MediaType.IMAGE)
    else -> setOf(tab)
}
