/*
 * Renders a 取消 text button that only forwards its click to onDismiss, keeping no state.
 */
package com.torrivio.player

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun CreateFolderDialogCancelButton(onDismiss: () -> Unit) {
    // 取消按钮仅用于关闭弹窗。
    TextButton(onDismiss) { Text("取消") }
}
