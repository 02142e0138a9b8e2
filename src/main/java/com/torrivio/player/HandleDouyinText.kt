/*
 * Parses the shared text on the IO dispatcher and branches on the result kind. Image sets are
 * saved, and then the UI switches to the image tab at the root folder. Videos are saved through
 * the item handler and can then be played against the repository's DOUYIN list. The busy hint is
 * set before each save and cleared in the finally block on every path, including the early return
 * and any exception.
 */
package com.torrivio.player

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.torrivio.player.data.DouyinParseException
import com.torrivio.player.data.DouyinParseResult
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.MediaType
import com.torrivio.player.data.isLocalFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 从分享文案解析直链（视频保存 / 图集保存）。
 */
suspend fun handleDouyinText(
    context: Context,
    thenPlay: Boolean,
    onPlay: (LocalMedia, List<LocalMedia>) -> Unit,
    repository: MediaRepository,
    types: List<MediaType>,
    text: String,
    busyHint: MutableState<String?>,
    currentFolderId: MutableState<String?>,
    showDouyinDialog: MutableState<Boolean>,
    selectedTab: MutableIntState,
) {
    try {
        // A DouyinParseException from here or from either save shows its own message. Any other
        // exception shows the generic network-error toast.
        val parsed = withContext(Dispatchers.IO) { libraryParseDouyinText(text) }

        when (parsed.kind) {
            DouyinParseResult.Kind.IMAGES -> {
                setLibraryBusyHint(busyHint, "正在保存图集…")
                val saved = withContext(Dispatchers.IO) { librarySaveDouyinImages(repository, parsed) }
                showDouyinDialog.value = false
                // A count of zero is treated as failure.
                if (saved > 0) {
                    // If types has no IMAGE entry, indexOf returns -1 and that value is written to
                    // the tab index.
                    selectedTab.intValue = types.indexOf(MediaType.IMAGE)
                    // A null folder id selects the root of the image tab.
                    currentFolderId.value = null
                    Toast.makeText(context, "图集已保存 $saved 张到图片", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, "图集保存失败", Toast.LENGTH_SHORT).show()
                }
            }
            DouyinParseResult.Kind.VIDEO -> {
                val videoUrl = parsed.playUrl
                // Returning here skips the save and leaves the dialog open, but the finally block
                // still clears the hint.
                if (videoUrl.isNullOrBlank()) {
                    Toast.makeText(context, "没有解析到视频地址", Toast.LENGTH_SHORT).show()
                    return
                }
                setLibraryBusyHint(busyHint, "正在保存…")
                val media = withContext(Dispatchers.IO) {
                    libraryHandleDouyinItem(repository, parsed, videoUrl, currentFolderId)
                }
                // The dialog closes only after the save returns. If the save throws, the catch
                // shows a toast and the dialog stays open.
                showDouyinDialog.value = false
                Toast.makeText(
                    context,
                    if (media.isLocalFile) "已下载到本地" else "已保存，可播放",
                    Toast.LENGTH_SHORT,
                ).show()
                if (thenPlay) {
                    // onPlay gets the saved item plus every DOUYIN item the repository returns, so
                    // they can serve as its playlist.
                    onPlay(media, repository.getByType(MediaType.DOUYIN))
                }
            }
        }
    } catch (e: DouyinParseException) {
        Toast.makeText(context, e.message ?: "解析失败", Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        Toast.makeText(context, "解析失败，请检查网络后重试", Toast.LENGTH_LONG).show()
    } finally {
        setLibraryBusyHint(busyHint, null)
    }
}
