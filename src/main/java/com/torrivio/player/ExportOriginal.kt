/*
 * Exports the target's original file off the main thread, downloading it first when it is not
 * local, then toasts the outcome.
 */
package com.torrivio.player

import android.content.Context
import android.widget.Toast
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaFileStore
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.isLocalFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 导出当前原文件（远端则先下载）到下载/私影。 */
suspend fun exportOriginal(context: Context, target: LocalMedia, repository: MediaRepository) {
    val ok = withContext(Dispatchers.IO) {
        // A failed download returns false early, skipping the export.
        if (!target.isLocalFile && !repository.downloadRemote(target.id)) return@withContext false
        // Rereads the entry by id so the export uses the stored record, falling back to the passed
        // target when none is found.
        val src = repository.getById(target.id) ?: target
        MediaFileStore.export(context, src, stretched = false)
    }
    Toast.makeText(context, if (ok) "已导出原文件到下载/私影" else "导出失败", Toast.LENGTH_SHORT).show()
}
