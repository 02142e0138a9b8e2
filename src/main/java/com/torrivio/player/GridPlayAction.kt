/*
 * Tap handler for a grid media item. In selection mode it toggles the item's id in selectedIds.
 * Otherwise it passes the item, allOfType and the remaining fields to playReady.
 */
package com.torrivio.player

import android.content.Context
import androidx.compose.runtime.MutableState
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaRepository
import kotlinx.coroutines.CoroutineScope

private class GridPlayAction(
    val media: LocalMedia,
    val allOfType: List<LocalMedia>,
    val selecting: MutableState<Boolean>,
    val selectedIds: MutableState<Set<String>>,
    val repository: MediaRepository,
    val onPlay: (LocalMedia, List<LocalMedia>) -> Unit,
    val scope: CoroutineScope,
    val context: Context,
    val busyHint: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (selecting.value) {
            // A new set is assigned rather than mutated, so the state change is observed; for
            // example, toggling a in {a, b} gives {b}.
            selectedIds.value =
                if (selectedIds.value.contains(media.id)) selectedIds.value - media.id else selectedIds.value + media.id
        } else {
            playReady(repository, onPlay, scope, context, busyHint, media, allOfType)
        }
    }
}
