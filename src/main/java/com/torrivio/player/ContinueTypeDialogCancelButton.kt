/*
 * Renders a 取消 text button whose click goes straight to the caller's onDismiss, keeping no state.
 */
package com.torrivio.player

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun ContinueTypeDialogCancelButton(onDismiss: () -> Unit) {
    // 取消按钮只负责关闭。
    TextButton(onDismiss) { Text("取消") }
}
