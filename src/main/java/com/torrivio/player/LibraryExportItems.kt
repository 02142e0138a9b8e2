package com.torrivio.player

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 逐个导出所选条目到「下载/私影」，顶部显示进度提示，结束后提示成功数量。
 */
suspend fun libraryExportItems(
    items: List<LocalMedia>,
    context: Context,
    repository: MediaRepository,
    busyHint: MutableState<String?>,
) {
    // Counts only items where both the prepare and finish steps returned true.
    var ok = 0
    items.forEachIndexed { i, media ->
        setLibraryBusyHint(busyHint, "正在导出 ${i + 1}/${items.size}")
        var done = withContext(Dispatchers.IO) { prepareLocalFile(media, repository) }
        // Re-reads the item after prepareLocalFile so the finish step sees the stored entry, falling
        // back to the passed item when the lookup finds nothing.
        val latest = repository.getById(media.id) ?: media
        if (done) done = withContext(Dispatchers.IO) { exportFile(context, latest) }
        if (done) ok++
    }
    setLibraryBusyHint(busyHint, null)
    Toast.makeText(
        context,
        "已导出 $ok/${items.size} 到下载/私影",
        Toast.LENGTH_LONG,
    ).show()
}
