/*
 * Downloads an online book hit into the open folder on the IO dispatcher, then reports the outcome
 * by toast; only a non-null import result closes the book search.
 */
package com.torrivio.player

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.torrivio.player.data.BookHit
import com.torrivio.player.data.MediaRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importBookAndNotify(
    context: Context,
    repository: MediaRepository,
    hit: BookHit,
    currentFolderId: MutableState<String?>,
    busyHint: MutableState<String?>,
    showBookSearch: MutableState<Boolean>,
) {
    val imported = withContext(Dispatchers.IO) {
        repository.importOnlineBook(hit, currentFolderId.value)
    }
    // Called before the null check, so the busy hint is handled the same way whether or not the
    // import returned a value.
    setLibraryBusyHint(busyHint, null)
    imported?.let {
        showBookSearch.value = false
        Toast.makeText(context, "已保存到有声小说", Toast.LENGTH_SHORT).show()
    } ?: Toast.makeText(context, "下载失败，换一本或检查网络", Toast.LENGTH_LONG).show()
}
