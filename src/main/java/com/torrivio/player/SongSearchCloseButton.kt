/*
 * Renders a close text button that forwards clicks to onDismiss but is disabled whenever busy is
 * true, so onDismiss cannot fire until the caller passes false.
 */
package com.torrivio.player

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class SongSearchCloseButton(
    private val onDismiss: () -> Unit,
    private val busy: Boolean,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = onDismiss,
            enabled = !busy,
            content = { Text("关闭") },
        )
    }
}
