package com.torrivio.player

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.torrivio.player.data.MediaRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 隐私空间：从主空间挑条目拷进来（主空间原文件不动），放进选定的文件夹（默认当前文件夹）。
 */
@Composable
internal fun VaultTransferDialog(
    context: Context,
    scope: CoroutineScope,
    repository: MediaRepository,
    showTransfer: MutableState<Boolean>,
    currentFolderId: String?,
    busyHint: MutableState<String?>,
) {
    if (!showTransfer.value) return
    val items = remember { repository.mainItems() }
    val folders = repository.folders.collectAsState().value.sortedBy { it.name }
    val selected = remember { mutableStateOf(emptySet<String>()) }
    // 空串 = 顶层
    val dest = remember { mutableStateOf(currentFolderId ?: "") }
    val dismiss = { showTransfer.value = false }
    val transfer = { ids: List<String> ->
        showTransfer.value = false
        scope.launch {
            setLibraryBusyHint(busyHint, "正在转入 ${ids.size} 项")
            val n = withContext(Dispatchers.IO) { transferToFolder(repository, ids, dest.value) }
            setLibraryBusyHint(busyHint, null)
            Toast.makeText(context, "已转入 $n 项", Toast.LENGTH_SHORT).show()
        }
        Unit
    }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text("从主空间转入") },
        text = {
            Column {
                Text("转入到", color = Color.Gray)
                LazyRow {
                    item {
                        TextButton({ dest.value = "" }) {
                            Text("顶层", color = if (dest.value == "") Color(0xFF2196F3) else Color.White)
                        }
                    }
                    items(folders, key = { it.id }) { f ->
                        TextButton({ dest.value = f.id }) {
                            Text(f.name, color = if (dest.value == f.id) Color(0xFF2196F3) else Color.White)
                        }
                    }
                }
                if (items.isEmpty()) {
                    Text("主空间没有内容")
                } else {
                    LazyVerticalGrid(GridCells.Fixed(3), Modifier.heightIn(max = 360.dp)) {
                        items(items.size, key = { items[it].id }) { i -> ItemsContent(items, selected)(this, i) }
                    }
                }
            }
        },
        confirmButton = {
            Row {
                TextButton({
                    selected.value = if (selected.value.size == items.size) emptySet() else items.map { it.id }.toSet()
                }) { ToggleAllLabel(items, selected)(this) }
                TextButton({ transfer(selected.value.toList()) }, enabled = selected.value.isNotEmpty()) {
                    TransferSelectedLabel(selected)(this)
                }
                TextButton({ transfer(items.map { it.id }) }, enabled = items.isNotEmpty()) { TransferAllLabel(items)(this) }
            }
        },
        dismissButton = { TextButton(dismiss) { Text("取消") } },
    )
}
