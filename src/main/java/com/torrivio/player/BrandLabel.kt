package com.torrivio.player

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 开通页文字按钮的浅灰蓝色。 */
val Mist = Color(0xFFB0BEC5)

/** 「发给开发者」这类按钮的文字：动作 + 开发者。 */
@Composable
fun BrandLabel(text: String) {
    // The caller passes only the verb; 开发者 is always appended.
    Text("${text}开发者", color = Mist)
}
