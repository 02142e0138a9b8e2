/*
 * Renders grid cell i as a MediaCard, marked when its id is in the shared selected set, with two
 * toggle callbacks that edit that set.
 */
package com.torrivio.player

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.torrivio.player.data.LocalMedia

internal class ItemsContent(
    private val items: List<LocalMedia>,
    private val selected: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val media = items[i]
        val selectedValue = selected.value.contains(media.id)
        // Rebuilt only when a different media item occupies this index.
        val onToggle = remember(media) { MediaSelectToggle(media, selected) }
        val onToggleButton = remember(media) { MediaSelectToggleOnLongPress(media, selected) }
        MediaCard(media, onToggle, onToggleButton, selectedValue)
    }
}
