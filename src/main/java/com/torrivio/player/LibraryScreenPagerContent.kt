package com.torrivio.player

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaFolder
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.MediaType
import com.torrivio.player.data.SettingsStore
import kotlinx.coroutines.launch

/**
 * Renders the library pager from state and callbacks supplied by the owning screen. Every tab
 * shares the same folder, media and selection state, and that state is written back through the
 * MutableState fields.
 */
internal class LibraryScreenPagerContent(
    private val pagerState: PagerState,
    private val selecting: androidx.compose.runtime.MutableState<Boolean>,
    private val busyHint: androidx.compose.runtime.MutableState<String?>,
    private val types: List<MediaType>,
    private val context: Context,
    private val settings: SettingsStore,
    private val pickGallery: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val folderList: State<List<MediaFolder>>,
    private val repository: MediaRepository,
    private val onPlay: (LocalMedia, List<LocalMedia>) -> Unit,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val mediaList: State<List<LocalMedia>>,
    private val currentFolderId: androidx.compose.runtime.MutableState<String?>,
    private val selectedTab: MutableIntState,
    private val douyinPrefill: androidx.compose.runtime.MutableState<String?>,
    private val showDouyinDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val parsePrefill: androidx.compose.runtime.MutableState<String?>,
    private val showParseDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val showImportDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val pendingFolder: androidx.compose.runtime.MutableState<MediaFolder?>,
    private val selectedIds: androidx.compose.runtime.MutableState<Set<String>>,
    private val pendingItem: androidx.compose.runtime.MutableState<LocalMedia?>,
) {

    @Composable
    operator fun invoke(padding: PaddingValues) {
        Box(Modifier.fillMaxSize()) {
            // Swiping between tabs is blocked while a selection is in progress or a busy hint is
            // shown, so the page cannot change under either.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                userScrollEnabled = !selecting.value && busyHint.value == null,
            ) { page ->
                val type = types[page]
                // Each page remembers its own grid state, so scroll position is kept per tab while
                // the page stays composed.
                val gridState = rememberLazyGridState()

                val gridCallbacks = FolderGridCallbacks(
                    onOpen = { folder ->
                        currentFolderId.value = folder.id
                    },
                )

                // On sort change, the next key wraps around. With three entries, index 2 moves to
                // 0.
                LibraryPageContent(
                    type = type,
                    tabIndex = page,
                    padding = padding,
                    selecting = selecting.value,
                    selectedTab = selectedTab.intValue,
                    folders = folderList.value,
                    mediaList = mediaList.value,
                    selectedIds = selectedIds.value,
                    gridState = gridState,
                    callbacks = gridCallbacks,
                    currentFolderId = currentFolderId.value,
                    onExitFolder = { currentFolderId.value = null },
                    onPlay = { focus ->
                        onPlay(focus, mediaList.value)
                    },
                    onPlayFolder = { folder ->
                        // Play the whole sub-tree as one playlist, starting at the first file.
                        scope.launch {
                            // Collects the folder and all of its subfolders, and plays them as one
                            // playlist.
                            val tree = repository.collectFolderTree(folder.id)
                            // An empty tree only shows a toast. No playback is started.
                            if (tree.isEmpty()) {
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.videolib_folder_empty),
                                    Toast.LENGTH_SHORT,
                                ).show()
                            } else {
                                // Playback starts at the first file of the collected tree.
                                onPlay(tree.first(), tree)
                            }
                        }
                    },
                    onCreateIn = { },
                    onRenameFolder = { target, newName ->
                        scope.launch { repository.renameFolder(target.id, newName) }
                    },
                    onDeleteFolder = { target, cascade ->
                        scope.launch {
                            // The toast count comes from deleteFolderTree for a cascade delete.
                            val touched = if (cascade) {
                                repository.deleteFolderTree(target.id)
                            } else {
                                repository.deleteFolder(target.id)
                                // A single-folder delete always reports 1.
                                1
                            }
                            Toast.makeText(
                                context,
                                context.getString(R.string.videolib_folder_deleted_n_items, touched),
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                    },
                    onImportFile = {
                        pickGallery.launch(
                            PickVisualMediaRequest(
                                PickVisualMedia.ImageAndVideo,
                            ),
                        )
                    },
                    onImportUrl = { showImportDialog.value = true },
                    onChangeSort = {
                        // Cycle to the next sort key.
                        val cur = LibrarySort.entries.indexOf(settings.librarySort)
                        val next = LibrarySort.entries[(cur + 1) % LibrarySort.entries.size]
                        settings.librarySort = next
                        LogBus.i(
                            "library",
                            "切换排序 → $next",
                        )
                    },
                    onMediaClick = { item ->
                        scope.launch {
                            // While selecting, a tap toggles selection instead of playing. It
                            // returns before any repository call.
                            if (selecting.value) {
                                toggleSelect(selectedIds, item.id)
                                return@launch
                            }
                            // If ensureLocal returns null, the tapped item is used, so the cache
                            // check still runs on it.
                            val local = repository.ensureLocal(item.id) ?: item
                            // Media that is not cached is never played. A toast tells the user
                            // instead.
                            if (!local.isCached(repository.cacheDir)) {
                                // Not cached yet: tell the user with a short toast.
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.videolib_not_downloaded),
                                    Toast.LENGTH_SHORT,
                                ).show()
                                return@launch
                            }
                            // The queue is the current media list, not a folder tree, with the
                            // tapped item as focus.
                            onPlay(local, mediaList.value)
                        }
                    },
                    onEnterSelect = { first ->
                        selectedIds.value = if (first != null) setOf(first) else emptySet()
                    },
                    onToggleSelect = { id -> toggleSelect(selectedIds, id) },
                    onSelectAll = {
                        selectedIds.value = mediaList.value.map { it.id }.toSet()
                    },
                    onMediaMore = { item ->
                        pendingItem.value = item
                    },
                    onDownload = { item ->
                        if (item.sourceType == SourceType.WEBDAV || item.sourceType == SourceType.ALIST) {
                            // Only WEBDAV and ALIST sources are fetched here. Other source types
                            // make no call and show no toast.
                            scope.launch {
                                val ok = repository.ensureLocal(item.id)
                                // Success needs both a non-null result and the file present in the
                                // cache directory.
                                Toast.makeText(
                                    context,
                                    if (ok != null && ok.isCached(repository.cacheDir)) context.getString(R.string.videolib_cached) else context.getString(R.string.videolib_fetch_failed),
                                    Toast.LENGTH_SHORT,
                                ).show()
                            }
                        }
                    },
                )
            }

            // The overlay shows only while busyHint holds a message. The pager's own swipe is
            // disabled by the same check.
            busyHint.value?.let { message ->
                Box(
                    Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .background(Color.Black.copy(alpha = 0.45f))
                        .clickable(enabled = false) {},
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = Color.White)
                        Spacer(Modifier.height(12.dp))
                        Text(message, color = Color.White)
                    }
                }
            }
        }
    }
}
