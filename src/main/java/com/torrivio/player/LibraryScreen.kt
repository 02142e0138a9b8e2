package com.torrivio.player

import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.Modifier
import com.torrivio.player.data.AppSpace
import com.torrivio.player.data.ImportPlan
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaFolder
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.MediaType
import com.torrivio.player.data.SettingsStore
import com.torrivio.player.data.isRemoteUrl
import kotlinx.coroutines.launch

/**
 * 媒体库主页：顶部类型标签，中间分页（LibraryScreenPagerContent），底部操作栏（LibraryScreenBody），
 * 以及媒体库自己的弹窗。状态都放在这里，两半拿到的是同一批 State。
 */
@Composable
fun LibraryScreen(
    repository: MediaRepository,
    settings: SettingsStore,
    onOpen: (LocalMedia, List<LocalMedia>) -> Unit,
    onNeedSetPin: () -> Unit,
    onChangePin: () -> Unit,
    onSetupPrivacy: () -> Unit,
    onEnterPrivacy: () -> Unit,
    onLeavePrivacy: () -> Unit,
) {
    val context = LocalContext.current
    // The screen must be hosted by MainActivity; any other context makes this cast throw.
    val activity = context as MainActivity
    val scope = rememberCoroutineScope()
    val inVault = AppSpace.isVault
    // 标签顺序：两个类型选择框也按这个顺序
    val types = remember {
        // This order is the tab index, the pager page and the index of the saved tab.
        // indexOf(DOUYIN) and indexOf(PARSE) below depend on it too.
        listOf(MediaType.VIDEO, MediaType.IMAGE, MediaType.MUSIC, MediaType.NOVEL, MediaType.DOUYIN, MediaType.PARSE)
    }
    val selecting = remember { mutableStateOf(false) }
    val selectedIds = remember { mutableStateOf(emptySet<String>()) }
    // 回到上次停留的标签和文件夹
    val selectedTab = remember {
        // A missing or unknown saved type makes indexOfFirst return -1, which is coerced to the
        // first tab (video).
        mutableIntStateOf(types.indexOfFirst { it.name == settings.lastTabType }.coerceAtLeast(0))
    }
    val currentFolderId = remember { mutableStateOf(settings.lastFolderId) }
    val busyHint = remember { mutableStateOf<String?>(null) }
    val moveIds = remember { mutableStateOf<List<String>?>(null) }
    val lanSendItems = remember { mutableStateOf<List<LocalMedia>?>(null) }
    val showLanSend = remember { mutableStateOf(false) }
    val confirmDeleteSelected = remember { mutableStateOf(false) }
    val showCreateFolder = remember { mutableStateOf(false) }
    val showTransfer = remember { mutableStateOf(false) }
    val douyinPrefill = remember { mutableStateOf("") }
    val showDouyinDialog = remember { mutableStateOf(false) }
    val parsePrefill = remember { mutableStateOf("") }
    val showParseDialog = remember { mutableStateOf(false) }
    val showImportDialog = remember { mutableStateOf(false) }
    val showSongSearch = remember { mutableStateOf(false) }
    val showBookSearch = remember { mutableStateOf(false) }
    val pendingImport = remember { mutableStateOf<ImportPlan?>(null) }
    val showExportType = remember { mutableStateOf(false) }
    val showContinue = remember { mutableStateOf(false) }
    val showTrash = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }
    val pendingFolder = remember { mutableStateOf<MediaFolder?>(null) }
    val pendingItem = remember { mutableStateOf<LocalMedia?>(null) }
    val posterItems = remember { mutableStateOf<List<LocalMedia>?>(null) }
    val renamingFolder = remember { mutableStateOf<MediaFolder?>(null) }
    val coverFolderId = remember { mutableStateOf<String?>(null) }
    val mediaList = repository.media.collectAsState()
    val folderList = repository.folders.collectAsState()
    val nowPlaying = PlaybackService.state.collectAsState()
    // The pager starts on the restored tab, so the two sync effects below see no mismatch on the
    // first frame.
    val pagerState = rememberPagerState(initialPage = selectedTab.intValue) { types.size }
    // 系统相册选完：按当前标签和文件夹导入，没选就不动
    val pickGallery = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        if (uris.isNotEmpty()) scope.launch {
            // The tab and folder are read when the picker returns, not when it was launched. The
            // State holders are also passed so a duplicates prompt can finish the import later.
            addUris(
                busyHint, repository, uris, types[selectedTab.intValue], currentFolderId.value,
                context, scope, types, selectedTab, currentFolderId, pendingImport,
            )
        }
    }
    val pickCover = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        val fid = coverFolderId.value
        // The folder id is stored before the picker is launched. A cancelled pick returns null,
        // and nothing happens.
        if (uri != null && fid != null) scope.launch { pickCoverPhoto(repository, fid, context, uri) }
    }

    // 标签 → 分页：换标签或文件夹时分页跟上，记住位置并结束多选
    LaunchedEffect(selectedTab.intValue, currentFolderId.value) {
        // It scrolls only when the pager is elsewhere, so a tab change that came from a swipe does
        // not scroll a second time. Changing the folder alone also ends multi-select.
        if (pagerState.currentPage != selectedTab.intValue) scrollToDestination(pagerState, selectedTab.intValue)
        resetLibrarySelection(settings, types, selectedTab, currentFolderId, selecting, selectedIds)
    }
    // 分页 → 标签：滑到别的类型时回到该类型顶层
    LaunchedEffect(pagerState) {
        // settledPage is used so the tab changes only once a swipe comes to rest. The folder is
        // cleared because it belongs to the old type.
        snapshotFlow { pagerState.settledPage }.collect { page ->
            if (page != selectedTab.intValue) {
                currentFolderId.value = null
                selectedTab.intValue = page
            }
        }
    }
    // 分享进来的文字：抖音链接开抖音解析框，别的开链接解析框
    val shareText = activity.pendingShare.collectAsState()
    // This re-runs each time pendingShare emits a new value.
    LaunchedEffect(shareText.value) {
        handlePendingShare(
            types.indexOf(MediaType.DOUYIN), types.indexOf(MediaType.PARSE), activity, shareText, currentFolderId,
            selectedTab, douyinPrefill, showDouyinDialog, parsePrefill, showParseDialog,
        )
    }
    // 返回键：先退出多选，再退到上一级文件夹
    BackHandler(enabled = selecting.value || currentFolderId.value != null) {
        // A back press while selecting only leaves selection mode; the folder is kept.
        if (selecting.value) {
            selecting.value = false
            selectedIds.value = emptySet()
        } else {
            // If the current folder is no longer in the list, firstOrNull gives null and this
            // returns to the top level.
            currentFolderId.value = folderList.value.firstOrNull { it.id == currentFolderId.value }?.parentId
        }
    }

    // 两半各建一次：它们记住的回调要一直看到同一批 State
    val body = remember {
        // Built once with no keys, so plain values like inVault and settings stay as they were at
        // first composition. Only the State objects passed in stay live.
        LibraryScreenBody(
            context, nowPlaying, selecting, mediaList, selectedIds, types, selectedTab, currentFolderId,
            moveIds, lanSendItems, showLanSend, confirmDeleteSelected, inVault, settings, pickGallery,
            showCreateFolder, showTransfer, douyinPrefill, showDouyinDialog, parsePrefill, showParseDialog,
            showImportDialog, showExportType, showContinue, showTrash, showSettings,
        )
    }
    val pager = remember {
        LibraryScreenPagerContent(
            pagerState, selecting, busyHint, types, context, settings, pickGallery, folderList, repository,
            // 点开前远程条目先下载到本地
            { m: LocalMedia, list: List<LocalMedia> ->
                scope.launch { playReady(m, repository, context, list, onOpen, busyHint) }
                // The callback type expects Unit, not the Job that launch returns.
                Unit
            },
            scope, mediaList, currentFolderId, selectedTab, douyinPrefill, showDouyinDialog,
            parsePrefill, showParseDialog, showImportDialog, pendingFolder, selectedIds, pendingItem,
        )
    }
    Scaffold(
        containerColor = Color.Black,
        topBar = {
            Column(Modifier.statusBarsPadding()) {
                // Tabs are disabled while selecting, so a selection never spans two types.
                TabRow(selectedTabIndex = selectedTab.intValue, containerColor = Color.Black, contentColor = Color.White) {
                    types.forEachIndexed { i, t ->
                        Tab(
                            selected = i == selectedTab.intValue,
                            enabled = !selecting.value,
                            onClick = {
                                currentFolderId.value = null
                                selectedTab.intValue = i
                            },
                            text = { Text(typeLabel(t)) },
                        )
                    }
                }
                // 在文件夹里时显示路径的最后一级和返回
                val folder = folderList.value.firstOrNull { it.id == currentFolderId.value }
                if (folder != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A folder with a null parentId leads back to the top level of the tab.
                        IconButton(onClick = { currentFolderId.value = folder.parentId }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回上一级", tint = Color.White)
                        }
                        Text(folder.name, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        },
        bottomBar = { body() },
    ) { padding -> pager(padding) }

    // ── 导入框（文件、文件夹）和重复文件确认 ──
    ImportDialog(
        context, scope, repository, types, selectedTab, currentFolderId, busyHint, pendingImport, showImportDialog,
        showSongSearch, showBookSearch,
    )

    // ── 在线搜歌、搜有声书：点一条就下载，下载时名字记在 busyHint 里 ──
    if (showSongSearch.value) {
        // The dialog cannot be dismissed while a download is running, which is whenever busyHint
        // is non-null.
        AlertDialog(
            onDismissRequest = { if (busyHint.value == null) showSongSearch.value = false },
            title = { Text("搜索歌曲") },
            text = {
                SongSearchDialog(busyHint.value, ::searchSongs) { hit ->
                    busyHint.value = hit.title
                    // busyHint is set before launching, so the dialog locks on the very next
                    // frame.
                    scope.launch { importSongAndNotify(context, repository, hit, currentFolderId, busyHint, showSongSearch) }
                }
            },
            confirmButton = { SongSearchCloseButton({ showSongSearch.value = false }, busyHint.value != null)() },
        )
    }
    if (showBookSearch.value) {
        AlertDialog(
            onDismissRequest = { if (busyHint.value == null) showBookSearch.value = false },
            title = { Text("搜索有声书") },
            text = {
                BookSearchDialog(busyHint.value, ::searchBooks) { hit ->
                    busyHint.value = hit.title
                    scope.launch { importBookAndNotify(context, repository, hit, currentFolderId, busyHint, showBookSearch) }
                }
            },
            confirmButton = { SongSearchCloseButton({ showBookSearch.value = false }, busyHint.value != null)() },
        )
    }

    // ── 抖音解析、链接解析：保存后"解析并播放"接着打开 ──
    val douyinParse = { thenPlay: Boolean ->
        { text: String ->
            busyHint.value = "正在解析…"
            // busyHint is set first, so the dialog's busy flag is already true before parsing
            // starts.
            scope.launch {
                handleDouyinText(
                    context, thenPlay, onOpen, repository, types, text, busyHint, currentFolderId, showDouyinDialog, selectedTab,
                )
            }
            Unit
        }
    }
    if (showDouyinDialog.value) {
        // The field resets whenever the prefill changes, for example when new shared text arrives
        // while the dialog is open.
        val text = remember(douyinPrefill.value) { mutableStateOf(douyinPrefill.value) }
        val busy = busyHint.value != null
        AlertDialog(
            onDismissRequest = { if (!busy) showDouyinDialog.value = false },
            title = { Text("解析抖音") },
            text = {
                DouyinParseDialogContent(busy, text, context) {
                    val app = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.ss.android.ugc.aweme")
                    // startActivity throws when no app matches the package, which is reported as
                    // not installed.
                    if (runCatching { context.startActivity(app) }.isFailure) {
                        Toast.makeText(context, "没有安装抖音", Toast.LENGTH_SHORT).show()
                    }
                }()
            },
            confirmButton = { DouyinParseDialogParseButton(busy, douyinParse(true), text)() },
            dismissButton = { DouyinParseDialogActions(busy, douyinParse(false), { showDouyinDialog.value = false }, text)() },
        )
    }
    val linkParse = { thenPlay: Boolean ->
        { text: String ->
            busyHint.value = "正在解析…"
            scope.launch {
                handleParseText(
                    context, repository, text, thenPlay, showParseDialog, busyHint, currentFolderId, selectedTab,
                    types.indexOf(MediaType.DOUYIN), onOpen,
                )
            }
            Unit
        }
    }
    if (showParseDialog.value) {
        val text = remember(parsePrefill.value) { mutableStateOf(parsePrefill.value) }
        val busy = busyHint.value != null
        AlertDialog(
            onDismissRequest = { if (!busy) showParseDialog.value = false },
            title = { Text("解析链接") },
            text = { ParseLinkForm(busy, context, text)() },
            confirmButton = { ParseAndPlayButton(busy, linkParse(true), text)() },
            dismissButton = { ParseLinkButtonRow(busy, linkParse(false), { showParseDialog.value = false }, text)() },
        )
    }

    // ── 新建文件夹：建在当前标签、当前文件夹下 ──
    if (showCreateFolder.value) {
        // The name lives only while the dialog is shown, so each time it opens the field is empty.
        val name = remember { mutableStateOf("") }
        val dismiss = { showCreateFolder.value = false }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("新建文件夹") },
            text = { CreateFolderDialogNameField(name) },
            confirmButton = {
                CreateFolderDialogCreateButton({ n ->
                    repository.createFolder(n, types[selectedTab.intValue], currentFolderId.value)
                    showCreateFolder.value = false
                }, name)
            },
            dismissButton = { CreateFolderDialogCancelButton(dismiss) },
        )
    }

    // ── 文件夹菜单 ──
    pendingFolder.value?.let { folder ->
        val dismiss = { pendingFolder.value = null }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text(folder.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            text = {
                Column {
                    TextButton({ renamingFolder.value = folder; dismiss() }) { Text("重命名") }
                    TextButton({
                        coverFolderId.value = folder.id
                        dismiss()
                        TorriVioApp.beginInAppNavigation()
                        pickCover.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }) { Text("设置封面") }
                    TextButton({ repository.deleteFolder(folder.id); dismiss() }) { Text("删除文件夹") }
                    TextButton({
                        // The count returned by deleteFolderTree is shown in the toast.
                        val n = repository.deleteFolderTree(folder.id)
                        Toast.makeText(context, "已删除文件夹及其中 $n 项", Toast.LENGTH_SHORT).show()
                        dismiss()
                    }) { Text("连同内容一起删除", color = Color(0xFFFF5252)) }
                }
            },
            confirmButton = { FolderActionDismissButton(dismiss)() },
        )
    }
    renamingFolder.value?.let { folder ->
        val name = remember(folder.id) { mutableStateOf(folder.name) }
        val dismiss = { renamingFolder.value = null }
        // A blank name keeps the old name.
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("重命名") },
            text = { CreateFolderDialogNameField(name) },
            confirmButton = {
                TextButton({ repository.renameFolder(folder.id, name.value.ifBlank { folder.name }); dismiss() }) { Text("确定") }
            },
            dismissButton = { TextButton(dismiss) { Text("取消") } },
        )
    }

    // ── 移动已选：目标是本标签的文件夹或顶层 ──
    moveIds.value?.let { ids ->
        val tabType = types[selectedTab.intValue]
        // Moving clears moveIds, which closes this dialog, and then ends multi-select.
        val moveTo = { dest: MediaFolder? ->
            repository.moveToFolder(ids, dest?.id)
            moveIds.value = null
            resetLibrarySelection(settings, types, selectedTab, currentFolderId, selecting, selectedIds)
            Toast.makeText(context, "已移动 ${ids.size} 项", Toast.LENGTH_SHORT).show()
        }
        AlertDialog(
            onDismissRequest = { moveIds.value = null },
            title = { Text("移动到") },
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    item { TextButton({ moveTo(null) }) { Text("顶层") } }
                    // Only this tab's folders are offered, sorted by name. The top level always
                    // comes first.
                    items(folderList.value.filter { it.type == tabType }.sortedBy { it.name }, key = { it.id }) { f ->
                        TextButton({ moveTo(f) }) { Text(f.name) }
                    }
                }
            },
            confirmButton = { MoveDestinationDismissButton { moveIds.value = null } },
        )
    }

    // ── 删除已选（进回收站） ──
    if (confirmDeleteSelected.value) {
        AlertDialog(
            onDismissRequest = { confirmDeleteSelected.value = false },
            title = { Text("删除已选的 ${selectedIds.value.size} 项？") },
            text = { Text("删除后可在回收站恢复") },
            confirmButton = {
                TextButton({
                    // Each selected id is removed one by one. Selection is reset only after all of
                    // them are removed.
                    selectedIds.value.forEach { repository.remove(it) }
                    confirmDeleteSelected.value = false
                    resetLibrarySelection(settings, types, selectedTab, currentFolderId, selecting, selectedIds)
                }) { Text("删除", color = Color(0xFFFF5252)) }
            },
            dismissButton = { TextButton({ confirmDeleteSelected.value = false }) { Text("取消") } },
        )
    }

    // ── 导出（类型 → 勾选 → 下载/私影）和隐私空间的转入 ──
    LibraryExportDialog(context, scope, repository, mediaList.value, showExportType, lanSendItems, showLanSend, busyHint)
    // The current folder is passed as a value read during this composition, not as State.
    VaultTransferDialog(context, scope, repository, showTransfer, currentFolderId.value, busyHint)

    // ── 单项菜单 ──
    pendingItem.value?.let { m ->
        val dismiss = { pendingItem.value = null }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text(m.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            text = {
                Column {
                    TextButton({
                        // Choosing multi-select from an item's menu starts selection with that
                        // item already ticked.
                        selecting.value = true
                        selectedIds.value = setOf(m.id)
                        dismiss()
                    }) { Text("多选") }
                    TextButton({ dismiss(); scope.launch { exportOriginal(context, m, repository) } }) { Text("导出原文件") }
                    if (m.type == MediaType.IMAGE) {
                        TextButton({ dismiss(); scope.launch { exportStretched(context, m) } }) { Text("导出拉伸图片") }
                        TextButton({ dismiss(); scope.launch { exportEnlarged(context, m) } }) { Text("导出放大图片") }
                    }
                    // Watermark-free download is offered only for Douyin items that still point at
                    // a remote URL.
                    if (m.type == MediaType.DOUYIN && m.isRemoteUrl()) {
                        TextButton({
                            dismiss()
                            // busyHint is set before the launch, so the busy state shows
                            // immediately.
                            busyHint.value = "正在下载…"
                            scope.launch { downloadDouyin(context, repository, m, busyHint) }
                        }) { Text("下载无水印") }
                    }
                    if (canPoster(m.type)) TextButton({ dismiss(); posterItems.value = listOf(m) }) { Text("投到海报屏") }
                    if (m.type == MediaType.VIDEO) {
                        TextButton({ dismiss(); scope.launch { downloadAndEdit(context, busyHint, repository, m) } }) { Text("剪辑") }
                    }
                    TextButton({
                        repository.remove(m.id)
                        dismiss()
                        Toast.makeText(context, "已移到回收站", Toast.LENGTH_SHORT).show()
                    }) { Text("删除", color = Color(0xFFFF5252)) }
                }
            },
            confirmButton = { TextButton(dismiss) { Text("取消") } },
        )
    }

    posterItems.value?.let { PosterCastDialog(it, repository) { posterItems.value = null } }

    // ── 回收站：点按恢复，长按彻底删除 ──
    if (showTrash.value) {
        // The trash is collected only while this dialog is shown.
        val trash = repository.trash.collectAsState().value
        // This is remembered inside the if, so closing the trash also drops any pending restore or
        // purge choice.
        val pending = remember { mutableStateOf<LocalMedia?>(null) }
        AlertDialog(
            onDismissRequest = { showTrash.value = false },
            title = { Text("回收站") },
            text = {
                if (trash.isEmpty()) {
                    Text("回收站是空的")
                } else {
                    Column {
                        Text("点按恢复，长按彻底删除", color = Color.Gray)
                        LazyVerticalGrid(GridCells.Fixed(2), Modifier.heightIn(max = 420.dp)) {
                            items(trash.size, key = { trash[it].id }) { i -> RecycleBinItemContent(trash, pending)(this, i) }
                        }
                    }
                }
            },
            confirmButton = { TextButton({ showTrash.value = false }) { Text("关闭") } },
        )
        // The restore/purge dialog is drawn on top of the still-open trash dialog.
        pending.value?.let { m ->
            AlertDialog(
                onDismissRequest = { pending.value = null },
                title = { RecycleBinTitle(m)() },
                confirmButton = { RecycleBinRestoreButton(repository, m, pending)() },
                dismissButton = { RecycleBinPurgeRow(repository, m, pending)() },
            )
        }
    }

    // ── 同 Wi-Fi 发送已选 ──
    val sendItems = lanSendItems.value
    // Both the flag and the list are required. Closing clears both, so a stale list is never
    // re-sent.
    if (showLanSend.value && sendItems != null) {
        LanSendDialog(sendItems, repository) { showLanSend.value = false; lanSendItems.value = null }
    }

    // ── 继续观看：选类型后接着上次的列表播 ──
    if (showContinue.value) {
        AlertDialog(
            onDismissRequest = { showContinue.value = false },
            title = { Text("继续观看") },
            text = {
                ContinueTypeDialogContent { type ->
                    showContinue.value = false
                    // The choose-type dialog is closed before playback resumes.
                    activity.resumeLastPlayback(type)
                }
            },
            confirmButton = { ContinueTypeDialogCancelButton { showContinue.value = false } },
        )
    }

    // ── 设置（SettingsDialog.kt） ──
    if (showSettings.value) {
        SettingsDialog(
            repository, settings, { showSettings.value = false },
            onNeedSetPin, onChangePin, onSetupPrivacy, onEnterPrivacy, onLeavePrivacy,
        )
    }
}
