package com.torrivio.player

import androidx.compose.runtime.MutableState
import com.torrivio.player.data.BookHit

/** 搜索结果落定 */
private suspend fun bookSearchRunSearch(
    onSearch: suspend (String) -> List<BookHit>,
    q: String,
    hits: MutableState<List<BookHit>>,
    searching: MutableState<Boolean>,
    hint: MutableState<String>,
) {
    // 搜索失败时按空结果处理。
    val result = runCatching { onSearch(q) }.getOrElse { emptyList() }
    hits.value = result
    searching.value = false
    // Empty results, from no matches or a caught failure, show the retry hint instead of the
    // download one.
    hint.value = if (result.isEmpty()) "没有找到，换个书名再试" else "点一本即可下载音频"
}
