/*
 * Draws one lyric line as full-width centered text, styled by whether its index equals the current
 * lyric index: the active line is white, 18sp and semi-bold, and any other line is gray, 15sp and
 * normal weight. Both the list and the current index are fixed when the object is built, so moving
 * the highlight needs a new instance.
 */
package com.torrivio.player

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrivio.player.data.LyricLine

/** 歌词项内容：当前行高亮显示 */
internal class LyricItemContent(
    private val items: List<LyricLine>,
    private val currentLyric: Int,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Throws for an index outside items, so the item count used by the caller must match this
        // list.
        val line = items[index]
        // A currentLyric of -1 or one past the end highlights no line.
        val isActive = index == currentLyric
        val textColor = if (isActive) Color.White else Color.Gray
        val fontSize = if (isActive) 18.sp else 15.sp
        val fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal

        Text(
            text = line.text,
            color = textColor,
            fontSize = fontSize,
            fontWeight = fontWeight,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 6.dp)
        )
    }
}
