/*
 * Loads a media item's thumbnail from ThumbnailStore on the IO dispatcher and publishes it into a
 * Compose state.
 */
package com.torrivio.player

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.ThumbnailStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadMediaThumbnail(
    context: Context,
    media: LocalMedia,
    thumb: MutableState<ImageBitmap?>
) {
    val bitmap = withContext(Dispatchers.IO) {
        ThumbnailStore.get(context, media)?.asImageBitmap()
    }
    // When the store returns null, null is written, which clears any image thumb held before.
    thumb.value = bitmap
}
