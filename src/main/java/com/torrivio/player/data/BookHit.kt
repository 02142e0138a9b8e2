package com.torrivio.player.data

/**
 * 有声书搜索的一条结果；audioUrl 是要下载的音频。
 */
data class BookHit(
    val id: String,
    val title: String,
    val author: String,
    val durationMs: Long,
    val coverUrl: String?,
    val audioUrl: String,
)
