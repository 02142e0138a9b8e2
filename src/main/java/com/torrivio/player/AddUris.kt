package com.torrivio.player

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.torrivio.player.data.ImportPlan
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.MediaType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addUris(
    busyHint: MutableState<String?>,
    repository: MediaRepository,
    uris: List<Uri>,
    tabType: MediaType,
    folderId: String?,
    context: Context,
    scope: CoroutineScope,
    types: List<MediaType>,
    selectedTab: MutableIntState,
    currentFolderId: MutableState<String?>,
    pendingImport: MutableState<ImportPlan?>,
) {
    // 先显示检查提示，再在 IO 线程生成导入计划。
    busyHint.value = "正在检查文件…"
    // The hint is set before planning so it shows during the IO work. It is cleared before
    // runLibraryImportPlan, which runs on the caller's context.
    val plan = withContext(Dispatchers.IO) {
        // tabType picks the allowed types and is also passed on as the target tab.
        repository.planImport(uris, allowedTypes(tabType), folderId, tabType)
    }
    busyHint.value = null
    runLibraryImportPlan(
        context, scope, busyHint, repository, types,
        selectedTab, currentFolderId, pendingImport, plan,
    )
}
