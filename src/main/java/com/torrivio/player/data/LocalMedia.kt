/*
 * Immutable record of one media item; addedAt defaults to the wall-clock time at construction,
 * while durationMs and lastPosition default to zero.
 */
package com.torrivio.player.data

import android.net.Uri

data class LocalMedia(
    val id: String,
    val title: String,
    val uri: Uri,
    val type: MediaType,
    val durationMs: Long = 0L,
    val lastPosition: Long = 0L,
    val coverUri: Uri? = null,
    val addedAt: Long = System.currentTimeMillis(),
    val folderId: String? = null,
    val searchTags: String = "",
    val artist: String = ""
)
