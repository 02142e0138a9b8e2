/*
 * Provides suspending helpers for the music screen: one loads a track's thumbnail, one loads its
 * lyrics, and one re-fetches lyrics into state. The two load functions return null or an empty
 * list for null media without calling their store. refreshLyrics passes media on unchanged, even
 * when it is null.
 */
package com.torrivio.player

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.media3.common.Player

internal suspend fun loadThumbnail(
    context: android.content.Context,
    media: com.torrivio.player.data.LocalMedia?
): ImageBitmap? {
    // The elvis return skips the store for null media, and a null bitmap from the store also
    // yields null.
    val bmp = com.torrivio.player.data.ThumbnailStore.get(context, media ?: return null)
    return bmp?.asImageBitmap()
}

internal suspend fun loadLyrics(
    context: android.content.Context,
    media: com.torrivio.player.data.LocalMedia?
): List<com.torrivio.player.data.LyricLine> {
    // The result comes directly from LyricsStore; null media has no lyrics.
    return com.torrivio.player.data.LyricsStore.load(context, media ?: return emptyList())
}

internal suspend fun refreshLyrics(
    media: com.torrivio.player.data.LocalMedia?,
    player: Player,
    lyrics: androidx.compose.runtime.MutableState<List<com.torrivio.player.data.LyricLine>>,
    context: android.content.Context,
    hint: androidx.compose.runtime.MutableState<String>,
    durationState: androidx.compose.runtime.MutableLongState,
    titleState: androidx.compose.runtime.MutableState<String>,
    artistState: androidx.compose.runtime.MutableState<String>
) {
    // Passes every argument to fetchLyrics in a different order from this function's own
    // parameters, with the final argument fixed to true.
    fetchLyrics(player, lyrics, context, hint, durationState, titleState, artistState, media, true)
}
