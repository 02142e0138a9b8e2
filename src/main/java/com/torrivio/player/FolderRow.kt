package com.torrivio.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.torrivio.player.data.MediaFolder
import com.torrivio.player.data.MediaRepository

/** 媒体库页里的文件夹：封面取最新一项。 */
@Composable
fun FolderRow(folder: MediaFolder, count: Int, onClick: () -> Unit, onMore: () -> Unit) {
    val repository = MediaRepository.getInstance(LocalContext.current)
    // Selection mode is always off here, and onMore becomes the long-press action.
    FolderCard(folder, count, repository.folderPreviewMedia(folder), false, onClick, onMore)
}
