/*
 * Builds the link-entry form: a gray hint, a multi-line field bound to textState, a paste button
 * that fills that field from the clipboard, and a progress bar shown only while busy. The field
 * and the paste button both write the same textState, so any button given this state object sees
 * their edits when it reads the value. While busy is true the field and the paste button are
 * disabled, so the text cannot change during that time.
 */
package com.torrivio.player

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ParseLinkForm(
    private val busy: Boolean,
    private val context: Context,
    private val textState: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "粘贴各大平台或网页的视频链接。YouTube、B站、X、小红书、快手、微博、西瓜、微信、腾讯视频、优酷、爱奇艺、Instagram、Facebook、Reddit、Vimeo、Telegram 和普通网页都能解析，支持 mp4 / webm / mkv / m3u8 / mp3 等格式。",
                        color = Color.Gray,
                        fontSize = 12.sp
                    )
                    Spacer(Modifier.height(8.dp))
                    // Reading textState.value here subscribes this composable to the state, so
                    // each edit from the field or the paste button recomposes the form with the
                    // new text.
                    val text = textState.value
                    OutlinedTextField(
                        value = text,
                        onValueChange = { textState.value = it },
                        enabled = !busy,
                        label = { Text("视频链接") },
                        minLines = 3,
                    )
                    Spacer(Modifier.height(8.dp))
                    TextButton(
                        onClick = {
                            // Fill the field from the clipboard, or tell the user it is empty
                            val clip = readClipboard(context)
                            if (clip.isBlank()) {
                                // isBlank treats empty or whitespace-only clipboard text as empty,
                                // so the field keeps its current text instead of being cleared.
                                Toast.makeText(context, "剪贴板是空的", Toast.LENGTH_SHORT).show()
                            } else {
                                textState.value = clip
                            }
                        },
                        enabled = !busy,
                        content = { Text("粘贴") }
                    )
                    // The spacer and the bar exist only while busy, so the form's height grows and
                    // shrinks as busy changes.
                    if (busy) {
                        Spacer(Modifier.height(8.dp))
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
        }
    }
}
