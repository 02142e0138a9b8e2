/*
 * Decodes a gallery image, either stretched to the exact screen size or decoded with the larger
 * screen side as its bound.
 */
package com.torrivio.player

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import com.torrivio.player.utils.ImageLoader

internal suspend fun loadGalleryBitmap(
    stretch: Boolean,
    context: Context,
    uri: Uri,
    sw: Int,
    sh: Int
): Bitmap? {
    return if (stretch) {
        ImageLoader.stretchToSize(context, uri, sw, sh)
    } else {
        // On a 1920×1080 screen, the bound passed is 1920.
        ImageLoader.decode(context, uri, maxOf(sw, sh))
    }
}
