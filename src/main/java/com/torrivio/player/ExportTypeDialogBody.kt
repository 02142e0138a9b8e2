/*
 * Lays out a dialog body with a Wi-Fi send button, then one export button per listed media type
 * showing its count, then an all-types button. Each button only invokes a callback with a type or
 * null; what happens next is up to the caller.
 */
package com.torrivio.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrivio.player.data.MediaType

internal class ExportTypeDialogBody(
    private val onLanSend: (MediaType?) -> Unit,
    private val onPick: (MediaType?) -> Unit,
    private val counts: Map<MediaType, Int>,
) {
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("发到同一 Wi-Fi 的另一台私影，或导出到下载。", color = Color.Gray, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            // The send button always passes null as the type.
            TextButton(onClick = { onLanSend(null) }) { Text("🚀 发送到另一台手机（同一 Wi-Fi）") }
            Spacer(Modifier.height(8.dp))
            Text("导出到下载/私影", color = Color.Gray, fontSize = 13.sp)
            // The buttons follow this fixed order. A type that is present in counts but missing
            // from this list gets no button of its own.
            for (t in listOf(
                MediaType.VIDEO,
                MediaType.IMAGE,
                MediaType.MUSIC,
                MediaType.NOVEL,
                MediaType.DOUYIN,
                MediaType.PARSE,
            )) {
                // Missing types show zero, so an empty counts map labels every button (0).
                val n = counts[t] ?: 0
                TextButton(onClick = { onPick(t) }) { Text("全部${typeLabel(t)}（${n}）") }
            }
            // This total sums every value in counts, including types without a button. With
            // VIDEO=2 and one unlisted type at 3, it shows 5.
            TextButton(onClick = { onPick(null) }) { Text("所有类型（${counts.values.sum()}）") }
        }
    }
}
