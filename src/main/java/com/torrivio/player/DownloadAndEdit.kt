/*
 * Shows a busy hint, then fetches a fresh copy of the target off the main thread and clears the
 * hint. A local result opens the editor with its uri, title, folder and id; anything else shows a
 * toast.
 */
package com.torrivio.player

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.isLocalFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 获取最新条目后，若为本地文件则进入剪辑，否则提示先下载。
 */
suspend fun downloadAndEdit(
    context: Context,
    busyHint: MutableState<String?>,
    repository: MediaRepository,
    target: LocalMedia,
) {
    busyHint.value = "正在下载以便剪辑…"
    // freshLocal runs on the IO dispatcher, and its result may be null.
    val fresh = withContext(Dispatchers.IO) { freshLocal(repository, target) }
    busyHint.value = null
    // Comparing with true sends a null result to the toast branch as well.
    if (fresh?.isLocalFile == true) {
        openEdit(context, fresh.uri.toString(), fresh.title, fresh.folderId, fresh.id)
    } else {
        Toast.makeText(context, "请先下载到本地再剪辑", Toast.LENGTH_SHORT).show()
    }
}
