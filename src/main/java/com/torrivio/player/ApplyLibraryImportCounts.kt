package com.torrivio.player

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.torrivio.player.data.ImportResult
import com.torrivio.player.data.MediaType

/**
 * 导入完成：按类型提示各导入了几个（以及跳过、覆盖的个数）；本页类型没有导入而别的类型有时，
 * 切到第一个有导入的类型页，回到它的根目录。什么都没发生就提示 emptyHint。
 */
fun applyLibraryImportCounts(
    context: Context,
    types: List<MediaType>,
    selectedTab: MutableIntState,
    currentFolderId: MutableState<String?>,
    result: ImportResult,
    emptyHint: String = "没有可导入的文件",
) {
    // Filtering types keeps the tab order, so added.first() below is the leftmost tab that
    // received files.
    val added = types.filter { (result.counts[it] ?: 0) > 0 }
    val parts = added.map { "${typeLabel(it)} ${result.counts[it]} 个" }.toMutableList()
    if (result.overwritten > 0) parts += "覆盖 ${result.overwritten} 个"
    if (result.skipped > 0) parts += "跳过 ${result.skipped} 个"
    // If only overwrites or skips happened, the prefix drops 导入, as in 已覆盖 2 个，跳过 1 个.
    val text = if (parts.isEmpty()) emptyHint
    else (if (added.isEmpty()) "已" else "已导入 ") + parts.joinToString("，")
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    // An out-of-range tab index reads as null, which counts as not added, so it also switches to
    // the first imported tab.
    if (added.isNotEmpty() && types.getOrNull(selectedTab.intValue) !in added) {
        selectedTab.intValue = types.indexOf(added.first())
        currentFolderId.value = null
    }
}
