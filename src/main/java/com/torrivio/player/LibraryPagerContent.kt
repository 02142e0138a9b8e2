/*
 * Renders one library tab page: the page index picks a media type, and the shared media and folder
 * lists are narrowed to that type and to the folder in currentFolderId. An empty result shows an
 * empty state whose action hands off to launchPicker. Otherwise folders come first, then files, in
 * a two-column grid or a single list. Every value is read from state during composition, so
 * changing the folder, the selection or the lists rebuilds the page. Taps change only shared state
 * or call onPlay; the "more" buttons store the tapped folder or item in pendingFolder or
 * pendingItem for the screen to act on.
 */
package com.torrivio.player

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaType
import com.torrivio.player.data.SettingsStore

// Content of one library tab page, holding the values, state and
// callbacks captured from the screen.
internal class LibraryPagerContent(
    private val types: List<MediaType>,
    private val padding: PaddingValues,
    private val context: Context,
    private val settings: SettingsStore,
    private val pickGallery:
        ManagedActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest, List<Uri>>,
    private val folderList: State<List<com.torrivio.player.data.MediaFolder>>,
    private val repository: com.torrivio.player.data.MediaRepository,
    private val onPlay: (com.torrivio.player.data.LocalMedia, List<com.torrivio.player.data.LocalMedia>) -> Unit,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val mediaList: State<List<com.torrivio.player.data.LocalMedia>>,
    private val currentFolderId: MutableState<String?>,
    private val selectedTab: androidx.compose.runtime.MutableIntState,
    private val douyinPrefill: MutableState<String>,
    private val showDouyinDialog: MutableState<Boolean>,
    private val parsePrefill: MutableState<String>,
    private val showParseDialog: MutableState<Boolean>,
    private val showImportDialog: MutableState<Boolean>,
    private val pendingFolder: MutableState<com.torrivio.player.data.MediaFolder?>,
    private val selecting: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
    private val busyHint: MutableState<String?>,
    private val pendingItem: MutableState<LocalMedia?>
) {

    /**
     * Called from the pager's page content with its PagerScope and page index. The pager receiver
     * is not used.
     */
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.pager.PagerScope, pageIndex: Int) {
        // The pager's page count must not exceed types.size, or this indexing throws; page i
        // always shows types[i].
        val type = types[pageIndex]
        // Music and novels are shown as a list, every other type as a grid.
        val gridMode = type != MediaType.MUSIC && type != MediaType.NOVEL
        // These two flags only choose the empty-state title, hint and button text; the filtering
        // and layout below are the same for every type.
        val isDouyin = type == MediaType.DOUYIN
        val isParse = type == MediaType.PARSE
        // Each tab shows folders + files of its own type under the
        // current folder. Folders sort newest-created-first too.
        val typed = mediaList.value
            .filter { it.type == type }
            .sortedByDescending { it.addedAt }
        // Equality on parentId also covers the root: when currentFolderId is null, only folders
        // whose parentId is null match.
        val folders = folderList.value
            .filter { it.type == type && it.parentId == currentFolderId.value }
            .sortedByDescending { it.createdAt }
        // Filtering keeps the newest-first order of typed, so files with addedAt 300, 100, 200
        // show as 300, 200, 100. typed itself stays unfiltered by folder because countTree needs
        // every file of this type.
        val items = typed
            .filter { it.folderId == currentFolderId.value }
            // The empty state appears only when there are neither subfolders nor files here; a
            // folder holding only empty subfolders still shows the list.
            if (folders.isEmpty() && items.isEmpty()) {
                // The button passes launchPicker every type, the tab index, the gallery launcher
                // and the dialog flags and prefills; launchPicker decides which picker or dialog
                // to open.
                EmptyState(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    title = when {
                        // Only the DOUYIN and PARSE tabs get their own title; all other types
                        // share the generic one.
                        isDouyin -> "还没有抖音视频"; isParse -> "还没有解析视频"
                        else -> "还没有媒体"
                    },
                    hint = when {
                        // The hint text differs by type in the same way, with the generic hint as
                        // the fallback.
                        isDouyin -> "不能登录刷官方推荐。把抖音视频分享到私影或粘贴链接，解析后点开即可上下滑，和刷抖音一样。"
                        isParse -> "粘贴各大平台或网页的公开视频链接。支持 YouTube、B站、X、小红书、快手、微博、西瓜、微信、腾讯视频、优酷、爱奇艺等，以及网页里的 mp4 / m3u8 等格式。"
                        else -> "一次可选视频和图片，软件会自动分开"
                    },
                    actionLabel = when {
                        // The button label follows the same three-way choice as the title and
                        // hint.
                        isDouyin -> "解析抖音"; isParse -> "解析链接"
                        else -> "导入媒体"
                    },
                    onAction = {
                        launchPicker(
                            types, context, settings, selectedTab,
                            douyinPrefill, showDouyinDialog,
                            parsePrefill, showParseDialog,
                            pickGallery, showImportDialog
                        )
                    }
                )
            } else {
                // Music and novel pages take the list branch; every other type uses the grid.
                // Apart from the layout and spacing, the two branches are the same and must be
                // kept in step.
                if (gridMode) {
                    // Content padding adds to the screen's insets rather than replacing them: a
                    // 56dp top inset becomes 60dp, and the bottom inset gains 12dp, so the first
                    // and last rows clear the bars.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(2),
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black),
                        contentPadding = PaddingValues(
                            start = 12.dp,
                            top = padding.calculateTopPadding() + 4.dp,
                            end = 12.dp,
                            bottom = padding.calculateBottomPadding() + 12.dp
                        ),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Folders first, then the files here.
                        items(folders, key = { "f-${it.id}" }) { f ->
                            FolderRow(
                                folder = f,
                                // Recursive count of the media
                                // under this folder.
                                count = repository.countTree(
                                    f,
                                    folderList.value,
                                    typed
                                ),
                                onClick = { currentFolderId.value = f.id },
                                onMore = { pendingFolder.value = f }
                            )
                        }
                        // Media keys are plain ids, while folder keys carry an "f-" prefix. This
                        // keeps a folder and a file with the same id from colliding, since keys
                        // must be unique within one lazy layout.
                        items(items, key = { it.id }) { m ->
                            MediaRow(m, onPlay = {
                                if (selecting.value) {
                                    // In selection mode a tap toggles membership. A new set is
                                    // assigned rather than the old one changed, so the state
                                    // receives a new value and the page recomposes.
                                    selectedIds.value =
                                        if (m.id in selectedIds.value)
                                            // Removing an id returns a new set without it. For
                                            // example, {a, b} minus a gives {b}.
                                            selectedIds.value - m.id
                                        else selectedIds.value + m.id
                                } else onPlay(m, items.ifEmpty { listOf(m) })
                            }, onMore = { pendingItem.value = m })
                        }
                    }
                } else {
                    // The list form uses the same padding as the grid but tighter 8dp vertical
                    // spacing and no columns.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black),
                        contentPadding = PaddingValues(
                            start = 12.dp,
                            top = padding.calculateTopPadding() + 4.dp,
                            end = 12.dp,
                            bottom = padding.calculateBottomPadding() + 12.dp
                        ),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Folders first, then the files here.
                        items(folders, key = { "f-${it.id}" }) { f ->
                            FolderRow(
                                folder = f,
                                // Recursive count of the media
                                // under this folder.
                                count = repository.countTree(
                                    f,
                                    folderList.value,
                                    typed
                                ),
                                onClick = { currentFolderId.value = f.id },
                                onMore = { pendingFolder.value = f }
                            )
                        }
                        // Same keying as in the grid: plain media ids, folders prefixed with "f-".
                        items(items, key = { it.id }) { m ->
                            MediaRow(m, onPlay = {
                                if (selecting.value) {
                                    // Same toggle as in the grid branch. Outside selection mode,
                                    // onPlay gets the tapped item plus the folder's visible files
                                    // in newest-first order.
                                    selectedIds.value =
                                        if (m.id in selectedIds.value)
                                            // Taps are ignored in this branch while selecting;
                                            // playback starts only when selection mode is off.
                                            selectedIds.value - m.id
                                        else selectedIds.value + m.id
                                } else onPlay(m, items.ifEmpty { listOf(m) })
                            }, onMore = { pendingItem.value = m })
                        }
                    }
                }
            }
    }
}
