/*
 * Immutable song record with ids, title, artist, millisecond duration, cover, source, and optional
 * video id and play URL.
 */
package com.torrivio.player.data

data class SongHit(
    val id: String,
    val title: String,
    val artist: String,
    val durationMs: Long,
    val coverUrl: String?,
    val source: String,
    val videoId: String? = null,
    val playUrl: String? = null,
)
