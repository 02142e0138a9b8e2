/*
 * One URI proposed for import, with its media type, target folder, title and an optional
 * LocalMedia that defaults to null.
 */
package com.torrivio.player.data

import android.net.Uri

data class ImportCandidate(
    val uri: Uri,
    val type: MediaType,
    val folderId: String?,
    val title: String,
    val existing: LocalMedia? = null,
)
