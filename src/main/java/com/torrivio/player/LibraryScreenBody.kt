/*
 * Draws the bottom panel of the library screen: an optional now-playing bar, then either a
 * multi-select action row or a browsing toolbar, depending on the selecting flag. The class keeps
 * no state of its own; every field reads or writes a Compose state object handed in by the caller.
 * Each button only changes one of these shared flags or lists, so the dialogs and actions they
 * open are driven by whoever observes those states. Calling the instance as a composable draws the
 * panel, and reading the delegates inside it makes the panel recompose when any of those states
 * change.
 */
package com.torrivio.player

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaType
import com.torrivio.player.data.SettingsStore

/**
 * Every MutableState parameter is shared with the caller, so writes made here land in the caller's
 * state; types is indexed by selectedTab, so the tab index must stay within the bounds of that
 * list.
 */
internal class LibraryScreenBody(
    private val context: Context,
    private val nowPlayingState: State<PlaybackService.NowPlaying>,
    private val selectingState: MutableState<Boolean>,
    private val mediaListState: State<List<LocalMedia>>,
    private val selectedIdsState: MutableState<Set<String>>,
    private val types: List<MediaType>,
    private val selectedTabState: MutableIntState,
    private val currentFolderIdState: MutableState<String?>,
    private val moveIdsState: MutableState<List<String>?>,
    private val lanSendItemsState: MutableState<List<LocalMedia>?>,
    private val showLanSendState: MutableState<Boolean>,
    private val confirmDeleteSelectedState: MutableState<Boolean>,
    private val inVault: Boolean,
    private val settings: SettingsStore,
    private val pickGallery: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val showCreateFolderState: MutableState<Boolean>,
    private val showTransferState: MutableState<Boolean>,
    private val douyinPrefillState: MutableState<String>,
    private val showDouyinDialogState: MutableState<Boolean>,
    private val parsePrefillState: MutableState<String>,
    private val showParseDialogState: MutableState<Boolean>,
    private val showImportDialogState: MutableState<Boolean>,
    private val showExportTypeState: MutableState<Boolean>,
    private val showContinueState: MutableState<Boolean>,
    private val showTrashState: MutableState<Boolean>,
    private val showSettingsState: MutableState<Boolean>,
) {
    // Each delegate reads its State's value on every access rather than caching it, so lambdas
    // that use these properties see the value at click time; the var delegates write straight back
    // into the shared state.
    private val nowPlaying by nowPlayingState
    private var selecting by selectingState
    private val mediaList by mediaListState
    private var selectedIds by selectedIdsState
    private val selectedTab by selectedTabState
    private val currentFolderId by currentFolderIdState
    private var moveIds by moveIdsState
    private var lanSendItems by lanSendItemsState
    private var showLanSend by showLanSendState
    private var confirmDeleteSelected by confirmDeleteSelectedState
    private var showCreateFolder by showCreateFolderState
    private var showTransfer by showTransferState
    private var showExportType by showExportTypeState
    private var showContinue by showContinueState
    private var showTrash by showTrashState
    private var showSettings by showSettingsState

    // The operator form lets the owner draw the panel by calling the instance like a function.
    @Composable
    operator fun invoke() {
        Column(Modifier
            .fillMaxWidth()
            .background(Color.Black)
            .navigationBarsPadding()
        ) {
            // ── 正在播放条（点条进 MusicActivity） ──
            val np = nowPlaying
            // The bar appears only while playback is active, and a blank title falls back to the
            // fixed placeholder label.
            if (np.active) {
                NowPlayingBar(
                    title = np.title.ifBlank { "正在播放" },
                    playing = np.playing,
                    onToggle = remember(context) { {
                        // Toggling sends PlaybackService an intent with ACTION_TOGGLE through
                        // startService; remembering it per context keeps the same lambda across
                        // recompositions.
                        context.startService(
                            Intent(context, PlaybackService::class.java).setAction(PlaybackService.ACTION_TOGGLE)
                        )
                    } },
                    onClick = remember(context) { {
                        // 进全屏播放器走应用内导航。
                        TorriVioApp.beginInAppNavigation()
                        // beginInAppNavigation runs before startActivity, so it has taken effect
                        // by the time MusicActivity is launched.
                        context.startActivity(Intent(context, MusicActivity::class.java))
                    } },
                )
            }
            if (selecting) {
                // 多选态：全选(对象=当前标签+文件夹) / 移动 / 发送 / 删除(对象=已选)
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "已选 ${selectedIds.size}",
                        Modifier.weight(1f).padding(start = 8.dp),
                        color = Color.White, fontSize = 15.sp,
                    )
                    // The visible set counts only items of the current tab's type inside the
                    // current folder; a null folder id matches only items whose folderId is also
                    // null. For example, with three root items and two foldered items of that type
                    // while at the root, the set holds three ids.
                    val visibleIds = mediaList.filter { it.type == types[selectedTab] && it.folderId == currentFolderId }.map { it.id }.toSet()
                    // This is false when nothing is visible, so an empty view never offers to
                    // deselect. It is still true when the selection also holds ids outside the
                    // view, since containsAll only checks the visible ids.
                    val allSelected = visibleIds.isNotEmpty() && selectedIds.containsAll(visibleIds)
                    // The lambda is keyed on allSelected and visibleIds so it captures the current
                    // set. Selecting all replaces the whole selection with the visible ids, which
                    // drops ids from other tabs or folders. Deselecting clears everything,
                    // including ids that are not on screen.
                    TextButton(
                        onClick = remember(allSelected, visibleIds) { { selectedIds = if (allSelected) emptySet() else visibleIds } },
                        enabled = visibleIds.isNotEmpty(),
                    ) { MainActivityTextAction(if (allSelected) "取消全选" else "全选") }
                    // The selection is copied into a list when the button is clicked. Selection
                    // mode stays on here, unlike the send action.
                    TextButton(
                        onClick = remember { { moveIds = selectedIds.toList() } },
                        enabled = selectedIds.isNotEmpty(),
                    ) { MainActivityFolderActionLabel("移动") }
                    TextButton(
                        onClick = remember(mediaListState) { {
                            // The matching items are copied in mediaList order before the
                            // selection is cleared. Clearing first would make this filter produce
                            // an empty list.
                            lanSendItems = mediaList.filter { it.id in selectedIds }
                            // The row leaves selection mode before the send panel is shown.
                            selecting = false; selectedIds = emptySet()
                            showLanSend = true
                        } },
                        enabled = selectedIds.isNotEmpty(),
                    ) { MainActivitySendActions("发送") }
                    // This only raises the confirmation flag, and the selection is left unchanged
                    // so it is still there when the confirmation is handled.
                    TextButton(
                        onClick = remember { { confirmDeleteSelected = true } },
                        enabled = selectedIds.isNotEmpty(),
                    ) { MainActivityDangerTextAction("删除") }
                    // Cancelling both leaves selection mode and empties the selection, so the next
                    // selection session starts with nothing selected.
                    TextButton(onClick = remember { { selecting = false; selectedIds = emptySet() } }) {
                        MainActivityTextAction("取消")
                    }
                }
            } else {
                // ── 浏览态操作区 ──
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // In browsing mode, each toolbar button only sets a flag or starts the picker.
                    // The test tags give each button a stable handle for UI tests.
                    IconButton(onClick = remember { { showCreateFolder = true } }) {
                        MainActivityActionIcon(
                            icon = Icons.Default.CreateNewFolder,
                            description = "新建文件夹",
                            tag = MainActivityControlTestTags.Action.CreateFolder,
                        )
                    }
                    // The transfer button exists only when inVault is true.
                    if (inVault) {
                        TextButton(onClick = remember { { showTransfer = true } }) {
                            MainActivityActionIcon(
                                icon = Icons.Default.CloudDownload,
                                description = "不清除原文件传送(未加密)",
                                tag = MainActivityControlTestTags.Action.Transfer,
                            )
                        }
                    }
                    IconButton(
                        onClick = remember(context, settings, pickGallery) {
                            {
                                // launchPicker receives the state objects rather than their
                                // values, so it can read the current tab and write prefill text
                                // and dialog flags. The lambda is keyed only on context, settings
                                // and pickGallery.
                                launchPicker(
                                    types,
                                    context,
                                    settings,
                                    selectedTabState,
                                    douyinPrefillState,
                                    showDouyinDialogState,
                                    parsePrefillState,
                                    showParseDialogState,
                                    pickGallery,
                                    showImportDialogState,
                                )
                            }
                        },
                    ) {
                        MainActivityActionIcon(
                            icon = Icons.Default.AddCircle,
                            description = "导入",
                            tag = MainActivityControlTestTags.Action.Import,
                        )
                    }
                    // The export, continue-watching, trash and settings buttons each set a single
                    // show flag and do nothing else.
                    IconButton(onClick = remember { { showExportType = true } }) {
                        MainActivityActionIcon(
                            icon = Icons.Default.FileUpload,
                            description = "导出",
                            tag = MainActivityControlTestTags.Action.Export,
                        )
                    }
                    IconButton(onClick = remember { { showContinue = true } }) {
                        MainActivityActionIcon(
                            icon = Icons.Default.History,
                            description = "继续观看",
                            tag = MainActivityControlTestTags.Action.Continue,
                        )
                    }
                    IconButton(onClick = remember { { showTrash = true } }) {
                        MainActivityActionIcon(
                            icon = Icons.Default.Delete,
                            description = "回收站（不另设密码）",
                            tag = MainActivityControlTestTags.Action.Trash,
                        )
                    }
                    IconButton(onClick = remember { { showSettings = true } }) {
                        MainActivityActionIcon(
                            icon = Icons.Default.Settings,
                            description = "设置",
                            tag = MainActivityControlTestTags.Action.Settings,
                        )
                    }
                }
            }
        }
    }
}
