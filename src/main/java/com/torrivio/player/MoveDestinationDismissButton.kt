/*
 * A text button that only calls onDismiss when tapped and holds no state of its own.
 */
package com.torrivio.player

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun MoveDestinationDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) {
        Text("关闭")
    }
}
