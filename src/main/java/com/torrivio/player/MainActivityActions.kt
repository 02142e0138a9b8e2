package com.torrivio.player

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp

// 媒体库底栏的按钮文字和图标。

@Composable
fun MainActivityTextAction(text: String) {
    Text(text, color = Color.White, fontSize = 14.sp)
}

/** The move and send buttons read the same as the other text actions. */
@Composable
fun MainActivityFolderActionLabel(text: String) = MainActivityTextAction(text)

@Composable
fun MainActivitySendActions(text: String) = MainActivityTextAction(text)

/** 危险操作（删除）用红色。 */
@Composable
fun MainActivityDangerTextAction(text: String) {
    Text(text, color = Color(0xFFFF5252), fontSize = 14.sp)
}

@Composable
fun MainActivityActionIcon(icon: ImageVector, description: String, tag: String) {
    Icon(icon, contentDescription = description, tint = Color.White, modifier = Modifier.testTag(tag))
}
