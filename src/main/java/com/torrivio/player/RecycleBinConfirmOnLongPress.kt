/*
 * Records media in pendingState when invoked; calling it again just writes the same item.
 */
package com.torrivio.player

import androidx.compose.runtime.MutableState
import com.torrivio.player.data.LocalMedia

internal class RecycleBinConfirmOnLongPress(
    private val media: LocalMedia,
    private val pendingState: MutableState<LocalMedia?>
) : () -> Unit {
    override fun invoke() {
        pendingState.value = media
    }
}
