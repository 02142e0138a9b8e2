/*
 * Renders the dialog body as a column: a gray hint, an editable field bound to the shared text
 * state, a row of paste and open-app buttons, and a progress bar shown only while busy. The caller
 * owns the text state and shares it with the action buttons, so whatever is typed or pasted here
 * is what those buttons later read. Every input and button is disabled while busy, which freezes
 * the link during a request.
 */
package com.torrivio.player

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Body of the Douyin link dialog: hint, link field, paste / open-app buttons and a progress bar while busy.
internal class DouyinParseDialogContent(
    private val busy: Boolean,
    private val text: MutableState<String>,
    private val context: Context,
    private val onOpenDouyin: () -> Unit,
) {
    /**
     * Must run inside a composition; busy is a plain Boolean captured at construction, so the
     * disabled state and the progress bar change only when the caller recomposes with a new
     * instance.
     */
    @Composable
    operator fun invoke() {
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                            content = {
                                Text(
                                    text = "打开抖音点分享 → 复制链接，粘贴到这里。会下载到手机再播放，不在线播。",
                                    color = Color.Gray,
                                    fontSize = 13.sp,
                                )
                                Spacer(modifier = Modifier.height(10.dp))
                                val onValueChange = remember { { it: String -> text.value = it } }
                                OutlinedTextField(
                                    value = text.value,
                                    onValueChange = onValueChange,
                                    enabled = !busy,
                                    label = { Text("抖音分享链接") },
                                    minLines = 3,
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top,
                                    content = {
                                        val onPaste = remember(context) {
                                            {
                                                // The clipboard is read on each click rather than at
                                                // composition, so the button always uses the
                                                // clipboard's contents at that moment.
                                                val clip = readClipboard(context)
                                                // A blank clipboard leaves the current field text
                                                // untouched rather than wiping it.
                                                if (clip.isBlank()) {
                                                    // Whitespace-only content also counts as blank, so a
                                                    // clipboard holding "  \n" shows this short toast
                                                    // and leaves the field as it was.
                                                    Toast.makeText(context, "剪贴板是空的", Toast.LENGTH_SHORT).show()
                                                } else {
                                                    // Replaces the whole field rather than inserting at
                                                    // the cursor, so any text typed earlier is
                                                    // discarded.
                                                    text.value = clip
                                                }
                                            }
                                        }
                                        TextButton(
                                            onClick = onPaste,
                                            enabled = !busy,
                                            content = { Text("粘贴") },
                                        )
                                        TextButton(
                                            onClick = onOpenDouyin,
                                            enabled = !busy,
                                            content = { Text("打开抖音") },
                                        )
                                    },
                                )
                                if (busy) {
                                    // The spacer sits inside the same condition, so the gap below
                                    // the buttons appears only together with the bar and the idle
                                    // layout stays tight.
                                    Spacer(modifier = Modifier.height(8.dp))
                                    // Indeterminate bar with no progress value, since busy carries
                                    // no fraction; it spans the full column width.
                                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                                }
                            },
                        )
    }
}
