/*
 * Runs a pending import plan to completion: it sets a busy hint, commits the plan's fresh and
 * duplicate entries on the IO dispatcher, clears the hint, then applies the result.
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

/** Commits a pending import plan on IO, overwriting when requested, and reports the counts. */
suspend fun libraryFinishPendingImport(
    overwrite: Boolean,
    busyHint: MutableState<String?>,
    repository: MediaRepository,
    plan: ImportPlan,
    context: Context,
    types: List<MediaType>,
    selectedTab: MutableIntState,
    currentFolderId: MutableState<String?>,
) {
    // The hint text depends only on the overwrite flag.
    setLibraryBusyHint(busyHint, if (overwrite) "正在覆盖导入…" else "正在导入…")
    val result = withContext(Dispatchers.IO) {
        repository.commitImport(plan.fresh, plan.duplicates, overwrite)
    }
    setLibraryBusyHint(busyHint, null)
    // Runs after the hint is cleared and back on the caller's context, passing the tab and folder
    // state along with the result.
    applyLibraryImportCounts(context, types, selectedTab, currentFolderId, result)
}
