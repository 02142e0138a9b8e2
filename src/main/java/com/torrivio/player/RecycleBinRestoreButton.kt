/*
 * Offers a restore button for one recycle-bin item: a click restores it by id in the repository
 * and then clears the shared pending selection.
 */
package com.torrivio.player

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaRepository

internal class RecycleBinRestoreButton(
    private val repository: MediaRepository,
    private val media: LocalMedia,
    private val pending: MutableState<LocalMedia?>,
) {
    @Composable
    operator fun invoke() {
        // Restore targets the captured media, whatever pending holds at click time.
        TextButton(
            onClick = {
                repository.restore(media.id)
                pending.value = null
            },
            content = { Text("恢复") },
        )
    }
}
