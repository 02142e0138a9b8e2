/*
 * Commits the fresh entries of an import plan and reports the counts. A busy hint is shown while
 * repository.commitImport runs on the IO dispatcher. The hint is then cleared, and the result goes
 * with emptyHint to applyLibraryImportCounts, which also gets the tab and folder state.
 */
package com.torrivio.player

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.torrivio.player.data.ImportPlan
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.MediaType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun commitLibraryImport(
    emptyHint: String,
    busyHint: MutableState<String?>,
    repository: MediaRepository,
    plan: ImportPlan,
    context: Context,
    types: List<MediaType>,
    selectedTab: MutableIntState,
    currentFolderId: MutableState<String?>
) {
    setLibraryBusyHint(busyHint, "正在导入…")
    val result = withContext(Dispatchers.IO) {
        // Only plan.fresh is passed, and no other part of the plan is read here.
        repository.commitImport(plan.fresh)
    }
    setLibraryBusyHint(busyHint, null)
    applyLibraryImportCounts(
        context = context,
        types = types,
        selectedTab = selectedTab,
        currentFolderId = currentFolderId,
        result = result,
        emptyHint = emptyHint
    )
}
