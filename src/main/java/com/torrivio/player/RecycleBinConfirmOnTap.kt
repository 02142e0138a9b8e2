/*
 * Sets pendingState to media when invoked, replacing any item that was stored before.
 */
package com.torrivio.player

import androidx.compose.runtime.MutableState
import com.torrivio.player.data.LocalMedia

internal class RecycleBinConfirmOnTap(
    private val media: LocalMedia,
    private val pendingState: MutableState<LocalMedia?>
) : () -> Unit {
    override fun invoke() {
        pendingState.value = media
    }
}
