/*
 * Downloads a remote media item's file on the IO dispatcher, then clears the busy hint and shows a
 * success or failure toast on the caller's context.
 */
package com.torrivio.player

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun downloadDouyin(
    context: Context,
    repository: MediaRepository,
    media: LocalMedia,
    busyHint: MutableState<String?>,
) {
    val ok = withContext(Dispatchers.IO) {
        repository.downloadRemote(media.id)
    }
    // Cleared before the toast whatever the download outcome.
    busyHint.value = null
    Toast.makeText(
        context,
        if (ok) "已下载无水印，保存在应用内" else "下载失败，请重新解析后再试",
        Toast.LENGTH_SHORT,
    ).show()
}
