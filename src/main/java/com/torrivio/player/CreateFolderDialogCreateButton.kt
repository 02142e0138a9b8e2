/*
 * Renders the 创建 button of the create-folder dialog, passing the name held in the shared name
 * state to onCreate when tapped.
 */
package com.torrivio.player

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun CreateFolderDialogCreateButton(
    onCreate: (String) -> Unit,
    name: MutableState<String>,
) {
    // 点击时读取当前名称，空白时使用默认名。
    val onCreateLambda = remember(onCreate) {
        { onCreate(name.value.ifBlank { "未命名" }) }
    }
    TextButton(onClick = onCreateLambda) { Text("创建") }
}
