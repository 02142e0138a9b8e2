/*
 * Saves an online song hit into the open folder with the repository work on the IO dispatcher,
 * then reports the outcome by toast; only a non-null result closes the song search.
 */
package com.torrivio.player

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.SongHit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importSongAndNotify(
    context: Context,
    repository: MediaRepository,
    hit: SongHit,
    currentFolderId: MutableState<String?>,
    busyHint: MutableState<String?>,
    showSongSearch: MutableState<Boolean>,
) {
    val imported = withContext(Dispatchers.IO) {
        repository.importOnlineSong(hit, currentFolderId.value)
    }
    // Placed ahead of the branch so a saved and an unsaved song leave the busy hint in the same
    // state.
    setLibraryBusyHint(busyHint, null)
    imported?.let {
        showSongSearch.value = false
        Toast.makeText(context, "已保存到音乐", Toast.LENGTH_SHORT).show()
    } ?: Toast.makeText(context, "下载失败，换一首或检查网络", Toast.LENGTH_LONG).show()
}
