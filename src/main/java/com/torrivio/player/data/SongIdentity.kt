/*
 * Immutable song title, artist and optional cover, with an integer score that defaults to zero.
 */
package com.torrivio.player.data

data class SongIdentity(
    val title: String,
    val artist: String,
    val coverUrl: String?,
    val score: Int = 0,
)
