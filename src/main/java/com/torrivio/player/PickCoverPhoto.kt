/*
 * Copies the picked image as a folder cover on the IO dispatcher. The folder is marked as having a
 * custom cover only if the copy succeeded.
 */
package com.torrivio.player

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.ThumbnailStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pickCoverPhoto(
    repository: MediaRepository,
    fid: String,
    context: Context,
    uri: Uri,
) {
    val saved = withContext(Dispatchers.IO) { ThumbnailStore.saveFolderCover(context, fid, uri) }
    if (saved) repository.setFolderCustomCover(fid)
    else Toast.makeText(context, "封面保存失败", Toast.LENGTH_SHORT).show()
}
