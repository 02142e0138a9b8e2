package com.torrivio.player.data

/**
 * durationMs is in milliseconds; it, coverLength and size (the body's bytes, after the cover) are
 * Long, so values beyond Int range fit.
 */
data class LanMeta(
    val title: String,
    val type: MediaType,
    val artist: String,
    val durationMs: Long,
    val ext: String,
    val coverLength: Long,
    val size: Long = 0L,
)
