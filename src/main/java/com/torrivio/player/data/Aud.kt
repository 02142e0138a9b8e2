/*
 * Describes one audio stream by its itag, bitrate and URL.
 */
package com.torrivio.player.data

data class Aud(
    val itag: Int,
    val br: Int,
    val url: String,
)
