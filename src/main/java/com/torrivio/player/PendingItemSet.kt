package com.torrivio.player

import androidx.compose.runtime.MutableState
import com.torrivio.player.data.LocalMedia

private class PendingItemSet(val media: LocalMedia, val pendingItem: MutableState<LocalMedia?>):
    () -> Unit {
    /**
     * Unlike GridSelectAction, ignores selection mode and always records the item.
     */
    override fun invoke() {
        pendingItem.value = media
    }
}
