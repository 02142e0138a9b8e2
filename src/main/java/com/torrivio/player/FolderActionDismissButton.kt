/*
 * Renders a stateless cancel text button whose tap only invokes the supplied onDismiss callback.
 */
package com.torrivio.player

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class FolderActionDismissButton(
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = onDismiss) { Text("取消") }
    }
}
