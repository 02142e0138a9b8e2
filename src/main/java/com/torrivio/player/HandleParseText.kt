/*
 * Turns pasted text into a saved media item and reports the outcome through toasts and Compose
 * state. Parsing and saving each run on the IO dispatcher. busyHint shows a download message
 * between the two steps, and the finally block clears it on every exit path. On success the
 * function closes the parse dialog, may switch tabs and can start playback.
 */
package com.torrivio.player

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.torrivio.player.data.DouyinParseException
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.WebParseException
import com.torrivio.player.data.isLocalFile
import com.torrivio.player.data.isRemoteUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun handleParseText(
    context: Context,
    repository: MediaRepository,
    text: String,
    thenPlay: Boolean,
    showParseDialog: MutableState<Boolean>,
    busyHint: MutableState<String?>,
    currentFolderId: MutableState<String?>,
    selectedTab: MutableIntState,
    douyinTab: Int,
    onPlay: (LocalMedia, List<LocalMedia>) -> Unit,
) {
    try {
        val result = withContext(Dispatchers.IO) { parseWebText(text) }
        // The hint is set only once parsing has returned, so a parse error never shows a download
        // message.
        busyHint.value = if (result.source == "youtube") "正在下载 YouTube…" else "正在下载到本地…"
        val local = withContext(Dispatchers.IO) { saveParsedItem(result, repository, currentFolderId) }
        when {
            // A null result means saveParsedItem produced no item.
            local == null -> Toast.makeText(context, "解析失败，请检查网络后重试", Toast.LENGTH_LONG).show()
            // An item that is neither a local file nor a remote URL counts as a failed download.
            !local.isLocalFile && !local.isRemoteUrl() ->
                Toast.makeText(context, "下载失败，请检查网络后重试", Toast.LENGTH_LONG).show()
            else -> {
                showParseDialog.value = false
                // 抖音链接解析成功后切换到抖音 Tab
                if (result.source == "douyin") selectedTab.intValue = douyinTab
                // Not a local file here means the item is a remote URL, so it can play online.
                val hint = if (local.isLocalFile) "已下载到本地" else "已解析，可在线播放"
                Toast.makeText(context, hint, Toast.LENGTH_SHORT).show()
                // The second argument is every repository item of the same type as the new one.
                if (thenPlay) onPlay(local, repository.getByType(local.type))
            }
        }
    } catch (e: WebParseException) {
        // Parser exceptions show their own message and fall back to a generic text when the
        // message is null.
        Toast.makeText(context, e.message ?: "解析失败", Toast.LENGTH_LONG).show()
    } catch (e: DouyinParseException) {
        Toast.makeText(context, e.message ?: "解析失败", Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        Toast.makeText(context, "解析失败，请检查网络后重试", Toast.LENGTH_LONG).show()
    } finally {
        busyHint.value = null
    }
}
