package com.torrivio.player

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.torrivio.player.data.DouyinParseResult
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaRepository

/**
 * Registers a parsed Douyin item in the current folder of the library and returns the
 * freshest stored entry for it.
 */
suspend fun libraryHandleDouyinItem(
    repository: MediaRepository,
    result: DouyinParseResult,
    play: String,
    currentFolderId: MutableState<String?>,
): LocalMedia {
    // Stores the item in the current folder. The play string is parsed as a Uri,
    // and a missing cover URL passes null.
    val upserted = repository.upsertDouyin(
        result.awemeId,
        result.displayTitle,
        Uri.parse(play),
        result.coverUrl?.let { Uri.parse(it) },
        currentFolderId.value,
    )
    // Prefer the local copy, then the stored entry, then the upserted snapshot.
    return repository.ensureLocal(upserted.id) ?: repository.getById(upserted.id) ?: upserted
}
