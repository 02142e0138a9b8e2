package com.torrivio.player.data

/**
 * durationMs is in milliseconds; both it and coverLength are Long, so values beyond Int range fit.
 */
data class LanMeta(
    val title: String,
    val type: MediaType,
    val artist: String,
    val durationMs: Long,
    val ext: String,
    val coverLength: Long,
)
