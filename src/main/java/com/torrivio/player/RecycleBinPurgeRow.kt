/*
 * Shows the confirm row for a recycle-bin item: one button purges it from the repository's trash
 * by id, the other only cancels, and both set the shared pending state back to null.
 */
package com.torrivio.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaRepository

internal class RecycleBinPurgeRow(
    private val repository: MediaRepository,
    private val media: LocalMedia,
    private val pending: MutableState<LocalMedia?>,
) {
    @Composable
    operator fun invoke() {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The purge uses the media captured at construction, not whatever pending holds when
            // clicked.
            TextButton(
                onClick = {
                    repository.purgeTrash(media.id)
                    pending.value = null
                },
                content = { Text("彻底删除") },
            )
            // Cancel touches no repository data; it only clears pending.
            TextButton(
                onClick = { pending.value = null },
                content = { Text("取消") },
            )
        }
    }
}
