/*
 * Shows a song search panel where the user submits a title, gets back a list of hits and taps one
 * to hand it to the download callback. Query text, results, a searching flag and a status hint
 * live in remembered Compose state, and runSearch is the single entry point used by both the
 * keyboard action and the button. The search runs in a coroutine from the composition's scope and
 * writes its results back into that state. The caller-owned busyWith and the local searching flag
 * together lock input and row taps.
 */
package com.torrivio.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torrivio.player.data.SongHit

import kotlinx.coroutines.launch

/**
 * Body of the song search overlay. [busyWith] is the name of a download in
 * progress, or null when idle; while it is set, searching and picking a
 * result are disabled.
 *
 * Results are fetched on submit or on the search button rather than
 * as-you-type. Tapping a result row starts its download directly.
 */
@Composable
fun SongSearchDialog(
    busyWith: String?,
    onSearch: suspend (String) -> List<SongHit>,
    onDownload: (SongHit) -> Unit,
) {
    // Recomputed from busyWith on every recomposition, so the lock follows the caller without
    // keeping a local copy.
    val busy = busyWith != null
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var hits by remember { mutableStateOf(emptyList<SongHit>()) }
    var searching by remember { mutableStateOf(false) }
    // The status line under the button starts as a prompt, is cleared while a search runs, and
    // then becomes either a no-results message or a tap-to-download message.
    var hint by remember { mutableStateOf("输入歌名，搜索站上的歌曲") }

    fun runSearch() {
        val q = query.trim()
        // Repeats the button's enabled checks because the keyboard search action also lands here;
        // a query of "  " trims to empty and returns without searching.
        if (q.isEmpty() || searching || busy) return
        // Set before launching so the field, button and rows disable at once and a second submit
        // cannot start an overlapping request.
        searching = true
        hint = ""
        scope.launch {
            // An exception from onSearch is caught and read as an empty list, so a failed search
            // shows the same no-results hint as zero hits.
            val result = runCatching { onSearch(q) }
            hits = result.getOrDefault(emptyList())
            searching = false
            hint = if (result.getOrDefault(emptyList()).isEmpty()) "没有找到，换个歌名再试"
            else "点一首即可下载"
        }
    }

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState()),
    ) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            singleLine = true,
            enabled = !busy && !searching,
            label = { Text("歌名") },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { runSearch() }),
        )
        Spacer(Modifier.height(8.dp))
        TextButton(
            onClick = { runSearch() },
            enabled = query.trim().isNotEmpty() && !busy && !searching,
        ) {
            if (searching) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text("搜索中…")
            } else Text("搜索")
        }
        // While a download is named, its name replaces the hint.
        Text(busyWith?.let { "正在下载「$it」" } ?: hint, color = Color.Gray, fontSize = 13.sp)
        // Rows come from the last completed search and stay until the next one finishes.
        hits.forEach { hit ->
            val enabled = !busy && !searching
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(enabled = enabled) { onDownload(hit) }
                    .padding(horizontal = 0.dp, vertical = 8.dp),
            ) {
                Text(hit.title, color = Color.White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // With artist "A", a positive duration and source "archive", the line reads "A  ·
                // <duration>  ·  Archive"; a blank artist or a duration of zero or less is left
                // out, and any source other than "archive" is labelled YouTube.
                val meta = buildList {
                    if (hit.artist.isNotBlank()) add(hit.artist)
                    if (hit.durationMs > 0) add(formatDuration(hit.durationMs))
                    add(if (hit.source == "archive") "Archive" else "YouTube")
                }.joinToString("  ·  ")
                Text(meta, color = Color.Gray, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
