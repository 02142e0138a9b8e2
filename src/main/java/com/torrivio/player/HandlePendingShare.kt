/*
 * Routes shared text to a dialog: text that looks like a Douyin link opens the Douyin tab's
 * dialog, anything else opens the link-parse dialog, each prefilled with the text.
 */
package com.torrivio.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.torrivio.player.data.DouyinParser

fun handlePendingShare(
    douyinTab: Int,
    parseTab: Int,
    activity: MainActivity,
    shareText: State<String?>,
    currentFolderId: MutableState<String?>,
    selectedTab: MutableIntState,
    douyinPrefill: MutableState<String>,
    showDouyinDialog: MutableState<Boolean>,
    parsePrefill: MutableState<String>,
    showParseDialog: MutableState<Boolean>,
) {
    // Null or blank text returns early, leaving activity.pendingShare untouched.
    val shared = shareText.value ?: return
    if (shared.isBlank()) return

    // 抖音链接切到「抖音」Tab 并自动弹窗填入；
    // 其他链接走通用「链接解析」弹窗。
    currentFolderId.value = null
    if (DouyinParser.looksLikeDouyin(shared)) {
        selectedTab.intValue = douyinTab
        douyinPrefill.value = shared
        showDouyinDialog.value = true
    } else {
        selectedTab.intValue = parseTab
        parsePrefill.value = shared
        showParseDialog.value = true
    }
    // Consumes the share only after the tab and dialog state are set.
    activity.pendingShare.value = null
}
