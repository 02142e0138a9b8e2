package com.torrivio.player

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.MediaType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 导出：先选类型（或发到另一台手机），再在网格里勾选条目，逐个导出到 下载/私影。
 */
@Composable
internal fun LibraryExportDialog(
    context: Context,
    scope: CoroutineScope,
    repository: MediaRepository,
    mediaList: List<LocalMedia>,
    showExportType: MutableState<Boolean>,
    lanSendItems: MutableState<List<LocalMedia>?>,
    showLanSend: MutableState<Boolean>,
    busyHint: MutableState<String?>,
) {
    // 正在勾选条目；pickType 为 null 表示所有类型
    val picking = remember { mutableStateOf(false) }
    val pickType = remember { mutableStateOf<MediaType?>(null) }
    // The type chooser and the item picker are two separate dialogs. Picking a type closes the
    // first before setting pickType and opening the second.
    if (showExportType.value) {
        val dismiss = { showExportType.value = false }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("导出") },
            text = {
                ExportTypeDialogBody(
                    onLanSend = { type ->
                        lanSendItems.value = mediaList.filter { type == null || it.type == type }
                        showExportType.value = false
                        showLanSend.value = true
                    },
                    onPick = { type ->
                        showExportType.value = false
                        pickType.value = type
                        picking.value = true
                    },
                    counts = mediaList.groupingBy { it.type }.eachCount(),
                )()
            },
            confirmButton = { ExportTypeDismissButton(dismiss)() },
        )
    }
    // pickType is read when the picker opens. null lists every type and titles the dialog with the
    // generic label.
    if (picking.value) {
        val type = pickType.value
        // The list is filtered once per type. Changes to mediaList while the picker is open do not
        // show up until the type changes or the picker is reopened.
        val items = remember(type) { mediaList.filter { type == null || it.type == type } }
        // Ticks are kept as ids and are reset whenever the type changes, so a selection never
        // carries over to another type's list.
        val selected = remember(type) { mutableStateOf(emptySet<String>()) }
        val dismiss = { picking.value = false }
        // Export is enabled only once something is ticked. It runs in the caller's scope after the
        // picker closes, so it outlives this dialog.
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("选择要导出的${type?.let { typeLabel(it) } ?: "条目"}") },
            text = {
                if (items.isEmpty()) {
                    Text("没有可导出的内容")
                } else {
                    Column {
                        Text("点按勾选，导出到 下载/私影", color = Color.Gray)
                        LazyVerticalGrid(GridCells.Fixed(3), Modifier.heightIn(max = 420.dp)) {
                            // Keying cells by id keeps each tick attached to its item rather than
                            // to a grid position.
                            items(items.size, key = { items[it].id }) { i -> ExportPickerItemContent(items, selected)(this, i) }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = selected.value.isNotEmpty(),
                    onClick = {
                        val chosen = items.filter { it.id in selected.value }
                        picking.value = false
                        scope.launch { libraryExportItems(chosen, context, repository, busyHint) }
                    },
                ) { Text("导出已选 ${selected.value.size}") }
            },
            dismissButton = {
                TextButton({
                    // This compares counts only. With 3 items and 3 ticked it clears them all;
                    // with 2 ticked it ticks all 3.
                    selected.value = if (selected.value.size == items.size) emptySet() else items.map { it.id }.toSet()
                }) { ToggleAllLabel(items, selected)(this) }
            },
        )
    }
}
