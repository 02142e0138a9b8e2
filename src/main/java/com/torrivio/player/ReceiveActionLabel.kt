/*
 * Label for the receive screen's action button.
 */
package com.torrivio.player

@androidx.compose.runtime.Composable
private fun androidx.compose.foundation.layout.RowScope.ReceiveActionLabel(received: androidx.compose.runtime.MutableIntState) {
    // Shows the first text once at least one item has been received, otherwise the second.
    androidx.compose.material3.Text(
        text = if (receivedCount(received) > 0) "完成" else "取消"
    )
}
