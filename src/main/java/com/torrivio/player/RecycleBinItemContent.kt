package com.torrivio.player

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.torrivio.player.data.LocalMedia

private class RecycleBinItemContent(
    private val items: List<LocalMedia>,
    private val pending: MutableState<LocalMedia?>,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        val media = items[index]
        // The card's play callback gets the restore action and its long press gets the purge
        // action. Both are built from this media and share one pending state.
        MediaCard(
            media = media,
            playMedia = RecycleBinRestoreAction(media, pending),
            onLongPress = RecycleBinPurgeAction(media, pending),
        )
    }
}
