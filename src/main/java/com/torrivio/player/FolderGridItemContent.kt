/*
 * Draws the grid cell at an index as a FolderCard and routes its gestures into state owned by the
 * caller. A tap writes the folder's id into currentFolderId, and a long press writes the folder
 * into pendingFolder. Both are MutableState, so the caller reacts to these writes.
 */
package com.torrivio.player

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaFolder
import com.torrivio.player.data.MediaRepository

class FolderGridItemContent(
    private val items: List<MediaFolder>,
    private val allOfType: List<LocalMedia>,
    private val repository: MediaRepository,
    private val folderList: State<List<MediaFolder>>,
    private val currentFolderId: MutableState<String?>,
    private val pendingFolder: MutableState<MediaFolder?>,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        with(scope) {
            val folder = items[index]
            // The card shows the folder's own media plus its direct subfolders.
            val allCount = allOfType.count { it.folderId == folder.id }
            // Reading folderList.value during composition subscribes this cell, so the count is
            // refreshed when that list changes.
            val childCount = folderList.value.count { it.parentId == folder.id }
            val previewMedia = repository.folderPreviewMedia(folder)
            // Keyed on folder, so both lambdas are reused across recompositions until a different
            // folder lands at this index.
            val onClick = remember(folder) { { currentFolderId.value = folder.id } }
            val onLongClick = remember(folder) { { pendingFolder.value = folder } }
            FolderCard(
                folder = folder,
                mediaCount = allCount + childCount,
                previewMedia = previewMedia,
                inSelectionMode = false,
                onClick = onClick,
                onLongClick = onLongClick,
            )
        }
    }
}
