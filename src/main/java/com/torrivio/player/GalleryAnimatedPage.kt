/*
 * Renders one gallery page. It looks up the item at the given index and passes its cached bitmap,
 * slide timing, pause state and whether it is the current page to GalleryPage.
 */
package com.torrivio.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

import android.net.Uri

@Composable
private fun GalleryAnimatedPage(
    index: Int,
    pictures: androidx.compose.runtime.snapshots.SnapshotStateMap<String, ImageBitmap>,
    kenBurns: Boolean,
    intervalSec: Int,
    stretch: Boolean,
    zoomSticker: Boolean,
    sw: Int,
    sh: Int,
    items: MutableState<List<Pair<Uri, String>>>,
    galleryPaused: MutableState<Boolean>,
    page: androidx.compose.runtime.MutableIntState
) {
    // An index that is negative or past the end of the list renders nothing instead of throwing.
    val item = galleryItems(items).getOrNull(index) ?: return
    // Bitmaps are looked up by the URI's string form, and a missing entry passes null. The
    // interval is converted to milliseconds, so intervalSec 5 becomes 5000. The tap callback flips
    // the shared paused state.
    GalleryPage(
        uri = item.first,
        bmp = pictures[item.first.toString()],
        kenBurns = kenBurns,
        intervalMs = intervalSec * 1000,
        paused = isGalleryPaused(galleryPaused),
        active = index == galleryPage(page),
        stretch = stretch,
        zoomSticker = zoomSticker,
        screenW = sw,
        screenH = sh,
        onTogglePause = { setGalleryPaused(galleryPaused, !isGalleryPaused(galleryPaused)) }
    ) {
    }
}
