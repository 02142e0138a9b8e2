/*
 * Same toggle as MediaSelectToggle: removes the id if it is selected, otherwise adds it, by
 * assigning a new set.
 */
package com.torrivio.player

import androidx.compose.runtime.MutableState
import com.torrivio.player.data.LocalMedia

internal class MediaSelectToggleOnLongPress(
    private val media: LocalMedia,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        selected.value = if (selected.value.contains(media.id)) selected.value - media.id else selected.value + media.id
    }
}
