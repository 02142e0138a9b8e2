/*
 * Draws one text button that sends the text held in textState to onParseAndPlay, and disables the
 * button while busy is true.
 */
package com.torrivio.player

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ParseAndPlayButton(
    private val busy: Boolean,
    private val onParseAndPlay: (String) -> Unit,
    private val textState: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // textState.value is read inside onClick, so a tap sends the text the field holds at that
        // moment, not the text from when the button was composed.
        TextButton(
            onClick = {
                onParseAndPlay(textState.value)
            },
            enabled = !busy,
            content = { Text("解析并播放") }
        )
    }
}
