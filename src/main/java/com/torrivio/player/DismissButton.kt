/*
 * Renders a close text button that passes clicks straight to the caller's onDismiss, with no state
 * or logic of its own.
 */
package com.torrivio.player

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class DismissButton(
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = onDismiss,
            content = { Text("关闭") },
        )
    }
}
