/*
 * Upserts a parsed web result into the current folder, choosing the Douyin or generic upsert by
 * source. A source-specific follow-up step then runs on the new id.
 */
package com.torrivio.player

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.WebParseResult

suspend fun saveParsedItem(
    result: WebParseResult,
    repository: MediaRepository,
    currentFolderId: MutableState<String?>,
): LocalMedia {
    val media =
        if (result.source == "douyin") {
            repository.upsertDouyin(
                result.id.removePrefix("dy-"),
                result.title,
                Uri.parse(result.playUrl),
                result.coverUrl?.let(Uri::parse),
                currentFolderId.value,
            )
        } else {
            repository.upsertWeb(
                result.id,
                result.title,
                Uri.parse(result.playUrl),
                result.coverUrl?.let(Uri::parse),
                currentFolderId.value,
            )
        }
    // When the follow-up call returns null, the upserted media is returned as it is.
    return if (result.source == "youtube") {
        repository.persistYoutube(media.id) ?: media
    } else {
        repository.ensureLocal(media.id) ?: media
    }
}
