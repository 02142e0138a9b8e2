/*
 * Renders two text buttons in a row: one hands the current contents of the shared text state to
 * onParse, the other calls onDismiss, and both are disabled while busy so neither a second parse
 * nor a dismissal can be clicked during a request.
 */
package com.torrivio.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Parse and dismiss buttons of the Douyin link dialog, side by side.
internal class DouyinParseDialogActions(
    private val busy: Boolean,
    private val onParse: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val text: MutableState<String>,
) {
    /**
     * Inputs are fixed constructor fields, so a changed busy flag or callback only shows up when
     * the caller builds and invokes a new instance during recomposition.
     */
    @Composable
    operator fun invoke() {
                        // The click lambda is remembered per onParse and reads text.value only
                        // when clicked, so it sends whatever the field holds at that moment; a new
                        // onParse yields a new lambda.
                        Row(
                            modifier = Modifier,
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                            content = {
                                val onClick = remember(onParse) { { onParse(text.value) } }
                                TextButton(
                                    onClick = onClick,
                                    enabled = !busy,
                                    content = { Text("解析") },
                                )
                                TextButton(
                                    onClick = onDismiss,
                                    enabled = !busy,
                                    content = { Text("取消") },
                                )
                            },
                        )
    }
}
