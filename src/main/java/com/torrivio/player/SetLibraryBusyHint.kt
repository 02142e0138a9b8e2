package com.torrivio.player

import androidx.compose.runtime.MutableState

/** 设置媒体库的忙碌提示；null 收起遮罩。 */
fun setLibraryBusyHint(busyHint: MutableState<String?>, hint: String?) {
    busyHint.value = hint
}
