/*
 * Draws one recycle-bin grid cell: the index picks a media item, whose tap and long-press handlers
 * share the pending selection state.
 */
package com.torrivio.player

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.torrivio.player.data.LocalMedia

internal class RecycleBinItemContent(
    private val items: List<LocalMedia>,
    private val pending: MutableState<LocalMedia?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // An index outside items throws, so the grid's item count must match this list.
        val media = items[index]
        MediaCard(
            media = media,
            playMedia = RecycleBinConfirmOnTap(media, pending),
            onLongPress = RecycleBinConfirmOnLongPress(media, pending),
        )
    }
}
