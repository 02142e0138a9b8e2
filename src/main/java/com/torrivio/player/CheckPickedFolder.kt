/*
 * Plans an import from a folder the user picked and hands that plan to the shared import runner. A
 * busy hint is shown while planPickedFolder builds the plan on the IO dispatcher. The hint is then
 * cleared, and the plan, tab, folder and pending-import state go to runLibraryImportPlan, along
 * with the message to show when the folder holds nothing importable.
 */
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

internal suspend fun checkPickedFolder(
    busyHint: MutableState<String?>,
    repository: MediaRepository,
    tree: Uri,
    tabType: MediaType,
    folderId: String?,
    context: Context,
    scope: CoroutineScope,
    types: List<MediaType>,
    selectedTab: MutableIntState,
    currentFolderId: MutableState<String?>,
    pendingImport: MutableState<ImportPlan?>
) {
    setLibraryBusyHint(busyHint, "正在检查文件夹…")
    // Planning runs on the IO dispatcher so the caller's thread stays free, and the hint is set
    // first so it is visible while planning runs.
    val plan = withContext(Dispatchers.IO) {
        planPickedFolder(repository, tree, tabType, folderId)
    }
    // If planPickedFolder throws, this line is skipped and the checking hint stays set.
    setLibraryBusyHint(busyHint, null)
    runLibraryImportPlan(
        context = context,
        scope = scope,
        busyHint = busyHint,
        repository = repository,
        types = types,
        selectedTab = selectedTab,
        currentFolderId = currentFolderId,
        pendingImport = pendingImport,
        plan = plan,
        emptyHint = "文件夹里没有可导入的文件"
    )
}
