package com.torrivio.player

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.torrivio.player.data.AppSpace
import com.torrivio.player.data.License
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.PrivacyStore
import com.torrivio.player.data.SettingsStore

/**
 * 设置对话框：标题是「设置」（长按进隐私空间），内容是 SettingsDialogContent，右下角关闭；
 * 删除隐私空间时再弹二次确认。各开关每次打开时从设置里重新读。
 */
@Composable
fun SettingsDialog(
    repository: MediaRepository,
    settings: SettingsStore,
    onDismiss: () -> Unit,
    onNeedSetPin: () -> Unit,
    onChangePin: () -> Unit,
    onSetupPrivacy: () -> Unit,
    onEnterPrivacy: () -> Unit,
    onLeavePrivacy: () -> Unit,
) {
    val context = LocalContext.current
    val activity = context as MainActivity
    val inVault = AppSpace.isVault
    val mainSettings = remember { SettingsStore(context, "main") }
    val privacy = remember { PrivacyStore(context) }
    val deviceCode = remember { License.deviceCode(context) }
    val videoRandom = remember { mutableStateOf(settings.videoRandom) }
    val videoLoop = remember { mutableStateOf(settings.videoLoop) }
    val imageRandom = remember { mutableStateOf(settings.imageRandom) }
    val imageLoop = remember { mutableStateOf(settings.imageLoop) }
    val rememberProgress = remember { mutableStateOf(settings.rememberProgress) }
    val autoRotate = remember { mutableStateOf(settings.autoRotate) }
    val videoStretch = remember { mutableStateOf(settings.videoStretch) }
    val videoZoom = remember { mutableStateOf(settings.videoZoom) }
    val imageStretch = remember { mutableStateOf(settings.imageStretch) }
    val imageZoom = remember { mutableStateOf(settings.imageZoom) }
    val kenBurns = remember { mutableStateOf(settings.kenBurns) }
    val importFromGallery = remember { mutableStateOf(settings.importFromGallery) }
    val appLock = remember { mutableStateOf(settings.appLockEnabled) }
    val privacyLock = remember { mutableStateOf(privacy.pinLockOn) }
    // 指纹开启成功时对话框已收起，下次打开从各空间自己的设置里读
    val biometric = remember {
        mutableStateOf(if (inVault) privacy.biometricEnabled else mainSettings.biometricEnabled)
    }
    val returnPlayDirect = remember { mutableStateOf(mainSettings.returnPlayDirect) }
    // 设备管理器 / 密码页返回时 uninstallTick 变化，开关按存下的结果重读
    val uninstallTick = activity.uninstallTick.collectAsState().value
    val uninstallProtect = remember(uninstallTick) { mutableStateOf(settings.uninstallProtect) }
    val slideshowInterval = remember { mutableIntStateOf(settings.slideshowIntervalSec) }
    val wallpaperRotate = remember { mutableStateOf(settings.wallpaperRotate) }
    val wallpaperRunning = WallpaperRotateService.running.collectAsState()
    val wallpaperInterval = remember { mutableIntStateOf(settings.wallpaperIntervalSec) }
    val confirmWipe = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { SettingsEntry(inVault, onDismiss, privacy, onEnterPrivacy, onSetupPrivacy)() },
        text = {
            SettingsDialogContent(
                mainSettings, deviceCode, settings, inVault, onNeedSetPin, onDismiss, privacy, onChangePin,
                context, activity, repository, onLeavePrivacy, onEnterPrivacy, onSetupPrivacy,
                videoRandom, videoLoop, imageRandom, imageLoop, rememberProgress, autoRotate,
                videoStretch, videoZoom, imageStretch, imageZoom, kenBurns, importFromGallery,
                appLock, privacyLock, biometric, returnPlayDirect, uninstallProtect, slideshowInterval,
                wallpaperRotate, wallpaperRunning, wallpaperInterval, confirmWipe,
            ).Content()
        },
        confirmButton = { DismissButton(onDismiss)() },
    )
    // ── 删除隐私空间：二次确认 ──
    if (confirmWipe.value) {
        AlertDialog(
            onDismissRequest = { confirmWipe.value = false },
            title = { Text("删除隐私空间？") },
            text = { Text("隐私空间里的媒体和设置会全部清掉，不能恢复。") },
            confirmButton = { WipeConfirmButton(privacy, onDismiss, context, confirmWipe)() },
            dismissButton = { ConfirmWipeCancelButton(confirmWipe)() },
        )
    }
}
