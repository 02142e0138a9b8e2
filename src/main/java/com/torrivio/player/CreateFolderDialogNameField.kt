package com.torrivio.player

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun CreateFolderDialogNameField(name: MutableState<String>) {
    // 输入变更回调只创建一次。
    // Every edit writes the full new text into name, which the create button reads on click.
    val onNameChange = remember { { value: String -> name.value = value } }
    OutlinedTextField(
        value = name.value,
        onValueChange = onNameChange,
        label = { Text("名称") },
    )
}
