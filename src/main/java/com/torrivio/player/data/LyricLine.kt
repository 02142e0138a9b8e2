/*
 * Immutable pair of a text line and its time in milliseconds.
 */
package com.torrivio.player.data

data class LyricLine(
    val timeMs: Long,
    val text: String
)
