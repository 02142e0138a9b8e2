package com.torrivio.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.torrivio.player.data.DouyinParser

fun handlePendingShare(
    douyinTab: Int,
    parseTab: Int,
    activity: MainActivity,
    shareTextDelegate: State<String?>,
    currentFolderIdDelegate: MutableState<String?>,
    selectedTabDelegate: MutableIntState,
    douyinPrefillDelegate: MutableState<String>,
    showDouyinDialogDelegate: MutableState<Boolean>,
    parsePrefillDelegate: MutableState<String>,
    showParseDialogDelegate: MutableState<Boolean>,
) {
    // Null or blank text returns before any state changes, so a blank share stays pending.
    val shared = shareTextDelegate.value ?: return
    if (shared.isBlank()) return

    // 抖音链接切到「抖音」Tab 并自动弹窗填入；
    // 其他链接走通用「链接解析」弹窗。
    currentFolderIdDelegate.value = null
    if (DouyinParser.looksLikeDouyin(shared)) {
        selectedTabDelegate.intValue = douyinTab
        douyinPrefillDelegate.value = shared
        showDouyinDialogDelegate.value = true
    } else {
        selectedTabDelegate.intValue = parseTab
        parsePrefillDelegate.value = shared
        showParseDialogDelegate.value = true
    }
    // The share is cleared only after a dialog is set up, so each text is handled once.
    activity.pendingShare.value = null
}
