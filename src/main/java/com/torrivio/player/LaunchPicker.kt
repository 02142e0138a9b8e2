package com.torrivio.player

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.torrivio.player.data.MediaType
import com.torrivio.player.data.SettingsStore

/**
 * 「导入」按当前标签分流：抖音 → 抖音解析框；解析 → 链接解析框；
 * 视频/图片且开了「从系统相册导入」→ 系统相册；其余 → 导入框。
 */
@Suppress("UNUSED_PARAMETER")
fun launchPicker(
    types: List<MediaType>,
    context: Context,
    settings: SettingsStore,
    selectedTab: MutableIntState,
    douyinPrefill: MutableState<String>,
    showDouyinDialog: MutableState<Boolean>,
    parsePrefill: MutableState<String>,
    showParseDialog: MutableState<Boolean>,
    pickGallery: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    showImportDialog: MutableState<Boolean>,
) {
    // selectedTab must be a valid index into types. An out-of-range value throws here.
    when (types[selectedTab.intValue]) {
        // 从按钮打开时框里是空的；分享进来的文字由 handlePendingShare 预填
        MediaType.DOUYIN -> {
            // Any earlier prefill is cleared, so opening from the button always starts with an
            // empty box.
            douyinPrefill.value = ""
            showDouyinDialog.value = true
        }
        MediaType.PARSE -> {
            parsePrefill.value = ""
            showParseDialog.value = true
        }
        MediaType.VIDEO, MediaType.IMAGE -> if (settings.importFromGallery) {
            // 系统相册是另一个页面：算应用内跳转，回来不用再解锁
            TorriVioApp.beginInAppNavigation()
            // Both the video tab and the image tab ask for images and videos alike. The result
            // callback imports them under whichever tab is current when the picker returns.
            pickGallery.launch(PickVisualMediaRequest(PickVisualMedia.ImageAndVideo))
        } else {
            showImportDialog.value = true
        }
        else -> showImportDialog.value = true
    }
}
