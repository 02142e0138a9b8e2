package com.torrivio.player

import android.content.Context
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.torrivio.player.data.ImportPlan
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.MediaType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 导入计划里有库中已有的文件时，问跳过还是覆盖；点外面就整批不导入。 */
@Composable
fun ImportDuplicatesDialog(
    context: Context,
    scope: CoroutineScope,
    repository: MediaRepository,
    types: List<MediaType>,
    selectedTab: MutableIntState,
    currentFolderId: MutableState<String?>,
    busyHint: MutableState<String?>,
    pendingImport: MutableState<ImportPlan?>,
) {
    // The dialog exists only while a plan is pending. Clearing pendingImport from any path removes
    // it on the next recomposition.
    val plan = pendingImport.value ?: return
    fun finish(overwrite: Boolean) {
        // The plan is cleared before the import is launched, so the dialog closes at once. The
        // coroutine keeps the plan it captured here.
        pendingImport.value = null
        scope.launch {
            libraryFinishPendingImport(
                overwrite, busyHint, repository, plan, context, types, selectedTab, currentFolderId,
            )
        }
    }
    // Tapping outside only drops the plan, so neither the duplicates nor the fresh files get
    // imported.
    AlertDialog(
        onDismissRequest = { pendingImport.value = null },
        title = { Text("有重复的文件") },
        text = {
            Text(
                "${plan.duplicates.size} 个文件库里已经有了" +
                    (if (plan.fresh.isEmpty()) "。" else "，另有 ${plan.fresh.size} 个新文件。") +
                    "跳过重复的，还是用新文件覆盖？",
            )
        },
        confirmButton = { TextButton(onClick = { finish(true) }) { Text("覆盖") } },
        dismissButton = { TextButton(onClick = { finish(false) }) { Text("跳过") } },
    )
}
