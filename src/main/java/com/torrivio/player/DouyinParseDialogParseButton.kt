/*
 * A single text button passes the current link text to onParseAndPlay and is disabled while busy.
 */
package com.torrivio.player

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Confirm button of the Douyin link dialog: parses the entered link and plays it.
internal class DouyinParseDialogParseButton(
    private val busy: Boolean,
    private val onParseAndPlay: (String) -> Unit,
    private val text: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
                        // Keyed on onParseAndPlay only; the lambda reads text.value at click time,
                        // so edits made after composition are still sent.
                        val onClick = remember(onParseAndPlay) { { onParseAndPlay(text.value) } }
                        TextButton(
                            onClick = onClick,
                            enabled = !busy,
                            content = { Text("解析并播放") },
                        )
    }
}
