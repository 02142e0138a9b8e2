/*
 * Shows a gray prompt followed by one text button per media type, six in all, in the order of the
 * list below, and reports the tapped type through onPick.
 */
package com.torrivio.player

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrivio.player.data.MediaType

@Composable
internal fun ContinueTypeDialogContent(onPick: (MediaType) -> Unit) {
    Column {
        Text(text = "选择要继续的类型", color = Color.Gray, fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
        // 点击时只上抛选中的媒体类型。
        val types = listOf(
            MediaType.VIDEO to "视频",
            MediaType.IMAGE to "图片",
            MediaType.MUSIC to "音乐",
            MediaType.NOVEL to "小说",
            MediaType.DOUYIN to "抖音",
            MediaType.PARSE to "解析",
        )
        // Destructuring each pair gives the enum value for the callback and its label for display;
        // adding a type means adding one pair, and button order follows list order.
        for ((type, label) in types) {
            TextButton(onClick = { onPick(type) }) {
                ContinueTypeDialogLabel(label)
            }
        }
    }
}
