package com.torrivio.player

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaFolder
import com.torrivio.player.data.ThumbnailStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 文件夹格子：自定义封面或最新一项的缩略图、名称和项数；点按进入，长按打开菜单。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FolderCard(
    folder: MediaFolder,
    mediaCount: Int,
    previewMedia: LocalMedia?,
    inSelectionMode: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed like the effect below, so a new folder, cover flag or preview item starts from null
    // and shows the folder icon until loaded.
    val cover = remember(folder.id, folder.customCover, previewMedia?.id) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(folder.id, folder.customCover, previewMedia?.id) {
        // A custom cover wins over the preview item; if the stored cover is missing, cover stays
        // null and the icon shows.
        if (folder.customCover) {
            cover.value = withContext(Dispatchers.IO) { ThumbnailStore.getFolderCover(context, folder.id)?.asImageBitmap() }
        } else if (previewMedia != null) {
            // cover is passed in to be filled with the preview thumbnail. With no custom cover and
            // no preview item, the icon stays.
            loadMediaThumbnail(context, previewMedia, cover)
        }
    }
    Box(
        Modifier
            .fillMaxWidth()
            .height(120.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF263238))
            // 多选时文件夹不可进入
            .combinedClickable(enabled = !inSelectionMode, onClick = onClick, onLongClick = onLongClick),
    ) {
        val img = cover.value
        if (img != null) {
            Image(img, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else {
            Icon(Icons.Default.Folder, contentDescription = null, tint = Color(0xFFFFCA28),
                modifier = Modifier.align(Alignment.Center).size(48.dp))
        }
        // The name and count sit on a half-transparent strip over the cover's bottom edge, so they
        // read over any image.
        Column(
            Modifier.align(Alignment.BottomStart).fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.5f)).padding(horizontal = 6.dp, vertical = 4.dp)
        ) {
            Text(folder.name, color = Color.White, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("$mediaCount 项", color = Color.Gray, fontSize = 11.sp)
        }
    }
}
