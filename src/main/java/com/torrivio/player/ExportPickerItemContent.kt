/*
 * Draws one cell of a lazy grid: it fetches the media at the given index and gives MediaCard tap
 * and long-press handlers that share one set of selected ids.
 */
package com.torrivio.player

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.torrivio.player.data.LocalMedia

internal class ExportPickerItemContent(
    private val items: List<LocalMedia>,
    private val selected: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this throws.
        val item = items[index]
        MediaCard(
            item,
            remember(item) { MediaSelectToggle(item, selected) },
            remember(item) { MediaSelectToggleOnLongPress(item, selected) },
            selected.value.contains(item.id),
        )
    }
}
