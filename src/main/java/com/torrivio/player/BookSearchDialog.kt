/*
 * Builds the audiobook search panel, in which Enter in the field or the button calls runSearch,
 * which launches a coroutine that awaits onSearch and writes the hits, the searching flag and a
 * hint back into remembered state. Results render as tappable rows that pass the chosen hit to
 * onDownload. While busyWith is non-null or a search is running, the field, the button and the
 * rows are disabled. The status line shows the download title instead of the hint. Query, hits,
 * searching and hint live in remember, so they persist across recompositions but reset when the
 * panel leaves composition.
 */
package com.torrivio.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrivio.player.data.BookHit
import kotlinx.coroutines.launch

/**
 * 有声书搜索框的内容，和 SongSearchDialog 一样：回车或按钮才搜，点一本直接下载；
 * [busyWith] 是正在下载的书名，下载时不能搜也不能点。
 */
@Composable
fun BookSearchDialog(
    busyWith: String?,
    onSearch: suspend (String) -> List<BookHit>,
    onDownload: (BookHit) -> Unit,
) {
    val busy = busyWith != null
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf("") }
    val hits = remember { mutableStateOf(emptyList<BookHit>()) }
    val searching = remember { mutableStateOf(false) }
    val hint = remember { mutableStateOf("输入书名，搜索有声书") }

    fun runSearch() {
        val q = query.value.trim()
        // 空书名、正在搜、正在下载时都不搜
        if (q.isEmpty() || searching.value || busy) return
        // Setting searching before the launch stops a second Enter or click from starting a
        // parallel search until bookSearchRunSearch clears it, and emptying hint blanks the status
        // line meanwhile.
        searching.value = true
        hint.value = ""
        scope.launch { bookSearchRunSearch(onSearch, q, hits, searching, hint) }
    }

    Column(Modifier.verticalScroll(rememberScrollState())) {
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            singleLine = true,
            enabled = !busy && !searching.value,
            label = { Text("书名") },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { runSearch() }),
        )
        Spacer(Modifier.height(8.dp))
        TextButton(
            onClick = { runSearch() },
            enabled = query.value.trim().isNotEmpty() && !busy && !searching.value,
            content = { SongSearchButtonLabel(searching)(this) },
        )
        Text(busyWith?.let { "正在下载「$it」" } ?: hint.value, color = Color.Gray, fontSize = 13.sp)
        hits.value.forEach { hit ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(enabled = !busy && !searching.value) { onDownload(hit) }
                    .padding(vertical = 8.dp),
            ) {
                Text(hit.title, color = Color.White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Joins author and formatted duration with a dot separator, dropping a blank
                // author or a non-positive duration; with neither, meta is empty and an empty gray
                // line is drawn.
                val meta = buildList {
                    if (hit.author.isNotBlank()) add(hit.author)
                    if (hit.durationMs > 0) add(formatDuration(hit.durationMs))
                }.joinToString("  ·  ")
                Text(meta, color = Color.Gray, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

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
    // Hits, the flag and the hint are written together after onSearch returns; a thrown search
    // becomes an empty list and so shows the not-found hint.
    hits.value = result
    searching.value = false
    hint.value = if (result.isEmpty()) "没有找到，换个书名再试" else "点一本即可下载音频"
}
