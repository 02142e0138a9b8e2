/*
 * Immutable value holding a parsed id, title, play URL, optional cover and source.
 */
package com.torrivio.player.data

data class WebParseResult(
    val id: String,
    val title: String,
    val playUrl: String,
    val coverUrl: String?,
    val source: String,
)
