package com.torrivio.player

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts.OpenDocumentTree
import androidx.activity.result.contract.ActivityResultContracts.OpenMultipleDocuments
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrivio.player.data.ImportPlan
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.MediaType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 导入对话框（showImportDialog）和重复文件确认（pendingImport）。选择文件走 addUris，
 * 选择文件夹走 checkPickedFolder；都按选择结果返回时的当前页和文件夹导入。
 * 两个选择器在这里登记，所以它要一直在组合里，对话框关掉后结果也收得到。
 */
@Composable
fun ImportDialog(
    context: Context,
    scope: CoroutineScope,
    repository: MediaRepository,
    types: List<MediaType>,
    selectedTab: MutableIntState,
    currentFolderId: MutableState<String?>,
    busyHint: MutableState<String?>,
    pendingImport: MutableState<ImportPlan?>,
    showImportDialog: MutableState<Boolean>,
    showSongSearch: MutableState<Boolean>,
    showBookSearch: MutableState<Boolean>,
) {
    val pickFiles = rememberLauncherForActivityResult(OpenMultipleDocuments()) { uris ->
        // 没选就什么都不做。
        if (uris.isNotEmpty()) scope.launch {
            // types[selectedTab.intValue] requires the tab index to fall inside types.
            addUris(
                busyHint, repository, uris, types[selectedTab.intValue], currentFolderId.value,
                context, scope, types, selectedTab, currentFolderId, pendingImport,
            )
        }
    }
    // A cancelled folder pick returns null and nothing happens.
    val pickFolder = rememberLauncherForActivityResult(OpenDocumentTree()) { tree ->
        if (tree != null) scope.launch {
            checkPickedFolder(
                busyHint, repository, tree, types[selectedTab.intValue], currentFolderId.value,
                context, scope, types, selectedTab, currentFolderId, pendingImport,
            )
        }
    }
    // 同 Wi-Fi 接收：收下的放进当前文件夹
    val showLanReceive = remember { mutableStateOf(false) }
    // The dialog closes through its callback, which clears the flag.
    if (showLanReceive.value) LanReceiveDialog(repository, currentFolderId.value) { showLanReceive.value = false }
    if (showImportDialog.value) {
        // Each entry closes this dialog before opening its picker or sub-dialog, so the import
        // dialog is gone before the next screen shows.
        AlertDialog(
            onDismissRequest = { showImportDialog.value = false },
            title = { Text("导入") },
            text = {
                Column {
                    ImportDialogEntry("选择文件", "可多选，不认识的文件会跳过") {
                        showImportDialog.value = false
                        // 系统选择器是另一个页面：算应用内跳转，回来不用再解锁
                        TorriVioApp.beginInAppNavigation()
                        pickFiles.launch(arrayOf("*/*"))
                    }
                    ImportDialogEntry("选择文件夹", "导入文件夹（含子文件夹）里能导入的文件") {
                        showImportDialog.value = false
                        TorriVioApp.beginInAppNavigation()
                        // null means the folder picker opens at its default location.
                        pickFolder.launch(null)
                    }
                    // No beginInAppNavigation here, because this opens an in-app dialog, not
                    // another screen.
                    ImportDialogEntry("同 Wi-Fi 接收", "另一台私影发过来，收到的放进媒体库") {
                        showImportDialog.value = false
                        showLanReceive.value = true
                    }
                    // 音乐页可以在线搜歌，小说页可以搜有声书
                    if (types[selectedTab.intValue] == MediaType.MUSIC) {
                        ImportDialogEntry("搜索歌曲", "按歌名在线搜索，点一首下载到音乐") {
                            showImportDialog.value = false
                            showSongSearch.value = true
                        }
                    }
                    if (types[selectedTab.intValue] == MediaType.NOVEL) {
                        ImportDialogEntry("搜索有声书", "按书名在线搜索，点一本下载到小说") {
                            showImportDialog.value = false
                            showBookSearch.value = true
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showImportDialog.value = false }) { Text("取消") }
            },
        )
    }
    // Composed outside the if, so the duplicate prompt can appear after the import dialog has
    // closed, once pendingImport is set.
    ImportDuplicatesDialog(
        context, scope, repository, types, selectedTab, currentFolderId, busyHint, pendingImport,
    )
}

/**
 * The whole row, not just the title, is the tap target.
 */
@Composable
private fun ImportDialogEntry(title: String, hint: String, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
    ) {
        Text(title, fontSize = 16.sp)
        Text(hint, color = Color.Gray, fontSize = 13.sp)
    }
}
