/*
 * Lays out two text buttons side by side. The first passes the current textState value to onParse
 * and the second calls onDismiss. Both are disabled while busy is true.
 */
package com.torrivio.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

internal class ParseLinkButtonRow(
    private val busy: Boolean,
    private val onParse: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val textState: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The text is read from textState only when tapped, so the current field
                    // content is parsed. An empty or blank value is passed on unchanged, with no
                    // check here.
                    TextButton(
                        onClick = {
                            onParse(textState.value)
                        },
                        enabled = !busy,
                        content = { Text("解析") }
                    )
                    // onDismiss is handed over as the click handler directly, so no text is read
                    // on this path.
                    TextButton(
                        onClick = onDismiss,
                        enabled = !busy,
                        content = { Text("取消") }
                    )
                }
    }
}
