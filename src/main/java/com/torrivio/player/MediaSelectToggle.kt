/*
 * Toggles one media id in the shared selection set, replacing the set with a new one so readers of
 * the state see the change.
 */
package com.torrivio.player

import androidx.compose.runtime.MutableState
import com.torrivio.player.data.LocalMedia

internal class MediaSelectToggle(
    private val media: LocalMedia,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        selected.value = if (selected.value.contains(media.id)) selected.value - media.id else selected.value + media.id
    }
}
