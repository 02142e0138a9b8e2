/*
 * Resolves a ready item through playUriLocal on the IO dispatcher while a busy hint is shown, then
 * starts playback with a refreshed queue. When nothing playable results, a toast is shown and
 * onPlay is not called.
 */
package com.torrivio.player

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.isLocalFile
import com.torrivio.player.data.isRemoteUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun playReady(
    ready: LocalMedia,
    repository: MediaRepository,
    context: Context,
    readyList: List<LocalMedia>,
    onPlay: (LocalMedia, List<LocalMedia>) -> Unit,
    busyHint: MutableState<String?>
) {
    // The "yt-" id prefix selects the hint text, the flag passed to playUriLocal and the error
    // toast text.
    val isYoutube = ready.id.startsWith("yt-")
    busyHint.value = if (isYoutube) "正在下载 YouTube…" else "正在下载到本地…"
    val media = withContext(Dispatchers.IO) { playUriLocal(isYoutube, repository, ready.id) }
    busyHint.value = null
    val fresh = media ?: repository.getById(ready.id)
    // A null result falls back to the stored copy, and that copy plays only if it is a local file
    // or a remote URL.
    if (fresh == null || (!fresh.isLocalFile && !fresh.isRemoteUrl())) {
        Toast.makeText(
            context,
            if (isYoutube) "YouTube 无法播放" else "无法播放",
            Toast.LENGTH_SHORT
        ).show()
        return
    }
    // Each queue entry is reloaded by id, and entries the repository no longer has keep their
    // cached copy.
    val queue = readyList.map { cached -> repository.getById(cached.id) ?: cached }
    onPlay(fresh, queue)
}
