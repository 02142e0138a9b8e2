/*
 * Renders a cancel text button that sets the shared confirmWipe flag back to false;
 * WipeConfirmButton clears the same MutableState after a wipe.
 */
package com.torrivio.player

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ConfirmWipeCancelButton(
    private val confirmWipe: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Remembered without keys, so the lambda keeps the state object captured in the first
        // composition.
        val onCancel = remember {
            {
                confirmWipe.value = false
            }
        }
        TextButton(
            onClick = onCancel,
            content = { Text("取消") },
        )
    }
}
