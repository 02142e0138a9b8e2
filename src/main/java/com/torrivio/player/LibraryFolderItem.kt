/*
 * Renders one folder card for a lazy list. It takes the folder at the given index, counts its
 * direct contents and builds click callbacks that write into the shared currentFolderId and
 * pendingFolder states. Actions are remembered per folder, so recomposition reuses them.
 */
package com.torrivio.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaFolder
import com.torrivio.player.data.MediaRepository

/** 文件夹列表的条目内容。 */
class LibraryFolderItem(
    private val items: List<MediaFolder>,
    private val allOfType: List<LocalMedia>,
    private val repository: MediaRepository,
    private val folderList: State<List<MediaFolder>>,
    private val currentFolderId: MutableState<String?>,
    private val pendingFolder: MutableState<MediaFolder?>,
) {
    /** 渲染文件夹卡片，数量为其中的媒体与子文件夹之和。 */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val folder = items[index]
        // Counts only direct children: for example, 3 media plus 2 subfolders gives 5. Reading
        // folderList.value here makes the card recompose when that list changes.
        val count = allOfType.count { media -> media.folderId == folder.id } +
            folderList.value.count { child -> child.parentId == folder.id }
        val previewMedia = repository.folderPreviewMedia(folder)

        FolderCard(
            folder,
            count,
            previewMedia,
            true,
            remember(folder) { openFolderAction(folder, currentFolderId) },
            remember(folder) { pendingFolderAction(folder, pendingFolder) }
        )
    }
}
