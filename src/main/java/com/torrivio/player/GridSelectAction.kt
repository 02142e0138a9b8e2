/*
 * Long-press style handler for a grid media item. In selection mode it toggles the id the same way
 * GridPlayAction does. Otherwise it stores the item in pendingItem instead of playing it.
 */
package com.torrivio.player

import androidx.compose.runtime.MutableState
import com.torrivio.player.data.LocalMedia

private class GridSelectAction(
    val media: LocalMedia,
    val selecting: MutableState<Boolean>,
    val selectedIds: MutableState<Set<String>>,
    val pendingItem: MutableState<LocalMedia?>,
) : () -> Unit {
    override fun invoke() {
        if (selecting.value) {
            selectedIds.value =
                if (selectedIds.value.contains(media.id)) selectedIds.value - media.id else selectedIds.value + media.id
        } else {
            // Replaces any item stored earlier.
            pendingItem.value = media
        }
    }
}
