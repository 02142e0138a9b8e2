package com.torrivio.player

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.torrivio.player.data.ImportPlan
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.MediaType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 按导入计划继续：什么都没有就提示 emptyHint；有重复的先交给 pendingImport 让用户选跳过或覆盖；
 * 否则直接导入。
 */
fun runLibraryImportPlan(
    context: Context,
    scope: CoroutineScope,
    busyHint: MutableState<String?>,
    repository: MediaRepository,
    types: List<MediaType>,
    selectedTab: MutableIntState,
    currentFolderId: MutableState<String?>,
    pendingImport: MutableState<ImportPlan?>,
    plan: ImportPlan,
    emptyHint: String = "没有可导入的文件",
) {
    when {
        plan.isEmpty() -> Toast.makeText(context, emptyHint, Toast.LENGTH_SHORT).show()
        plan.duplicates.isNotEmpty() -> pendingImport.value = plan
        else -> scope.launch {
            commitLibraryImport(
                emptyHint, busyHint, repository, plan, context, types, selectedTab, currentFolderId,
            )
        }
    }
}
