/*
 * Builds the settings panel as a scrollable Compose column from state holders that the caller
 * owns. Most rows read a holder and, on change, write both that holder (so the row redraws) and
 * the matching field of a store. mainSettings backs the membership text and the return-to-play
 * flag, while settings backs playback, lock, slideshow and wallpaper values. The inVault flag
 * decides whether the lock switch and the change-PIN button act on settings or on the
 * PrivacyStore. Fingerprint, uninstall protection and wallpaper rotation are handed to
 * MainActivity or WallpaperHelper, and closing the panel always goes through onDismiss.
 */
package com.torrivio.player

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrivio.player.data.License
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.MediaType
import com.torrivio.player.data.PrivacyStore
import com.torrivio.player.data.SettingsStore
import com.torrivio.player.ui.UpdateSettingsEntry
import com.torrivio.player.utils.WallpaperHelper

/**
 * 设置对话框内容：会员、播放、锁屏、指纹、卸载保护、壁纸轮换和隐私空间等设置项。
 */
class SettingsDialogContent(
    private val mainSettings: SettingsStore,
    private val deviceCode: String,
    private val settings: SettingsStore,
    private val inVault: Boolean,
    private val onNeedSetPin: () -> Unit,
    private val onDismiss: () -> Unit,
    private val privacy: PrivacyStore,
    private val onChangePin: () -> Unit,
    private val context: Context,
    private val activity: MainActivity,
    private val repository: MediaRepository,
    private val onLeavePrivacy: () -> Unit,
    private val onEnterPrivacy: () -> Unit,
    private val onSetupPrivacy: () -> Unit,
    private val videoRandomState: MutableState<Boolean>,
    private val videoLoopState: MutableState<Boolean>,
    private val imageRandomState: MutableState<Boolean>,
    private val imageLoopState: MutableState<Boolean>,
    private val rememberProgressState: MutableState<Boolean>,
    private val autoRotateState: MutableState<Boolean>,
    private val videoStretchState: MutableState<Boolean>,
    private val videoZoomState: MutableState<Boolean>,
    private val imageStretchState: MutableState<Boolean>,
    private val imageZoomState: MutableState<Boolean>,
    private val kenBurnsState: MutableState<Boolean>,
    private val importFromGalleryState: MutableState<Boolean>,
    private val appLockState: MutableState<Boolean>,
    private val privacyLockState: MutableState<Boolean>,
    private val biometricState: MutableState<Boolean>,
    private val returnPlayDirectState: MutableState<Boolean>,
    private val uninstallProtectState: MutableState<Boolean>,
    private val slideshowIntervalState: MutableIntState,
    private val wallpaperRotateState: MutableState<Boolean>,
    private val wallpaperRunningState: State<Boolean>,
    private val wallpaperIntervalState: MutableIntState,
    private val confirmWipeState: MutableState<Boolean>,
) {
    // Must run inside a composition. Every value comes from constructor holders, so the column
    // keeps no state of its own except its scroll position.
    @Composable fun Content() {
                // verticalScroll keeps the long list of rows reachable on short screens, and
                // rememberScrollState keeps the offset across recompositions.
                Column(modifier = Modifier.verticalScroll(rememberScrollState())
                ) {
                    // 会员状态 + 设备码
                    Text("会员", fontSize = 13.sp, color = Color.Gray)
                    // Membership text is always read from mainSettings, never from settings,
                    // whatever inVault is.
                    Text(
                        License.statusText(mainSettings),
                        fontWeight = FontWeight.Medium,
                    )
                    // The formatted code is only for display; both buttons below pass on the raw
                    // deviceCode instead.
                    Text(
                        "设备码  " + License.format(deviceCode),
                        fontSize = 13.sp,
                        color = Color.Gray,
                    )
                    // 复制设备码 / 发送给开发者
                    Row {
                        // Puts the unformatted code on the clipboard under the label "device" and
                        // confirms with a short toast.
                        TextButton(onClick = {
                            val cm = (context as MainActivity)
                                .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            cm.setPrimaryClip(ClipData.newPlainText("device", deviceCode))
                            Toast.makeText(context, "设备码已复制", Toast.LENGTH_SHORT).show()
                        }) { Text("复制") }
                        TextButton(onClick = {
                            sendToDeveloper(context, deviceCode)
                        }) { Text("发送给开发者") }
                    }
                    Spacer(Modifier.height(8.dp))
                    Text("视频播放", fontSize = 13.sp, color = Color.Gray)
                    // The on-screen state is written before the store, so the row shows the new
                    // order at once.
                    PlayOrderRow(videoRandomState.value) {
                        videoRandomState.value = it
                        settings.videoRandom = it
                    }
                    // One switch sets four store fields, so after it is used videoLoop,
                    // loopPlayback and autoNext all hold the same value; turning it off also turns
                    // auto-next off.
                    SettingsRow("视频循环播放", videoLoopState.value) {
                        videoLoopState.value = it
                        settings.videoLoop = it
                        // 循环开关同时带上 loopPlayback 和 autoNext
                        settings.loopPlayback = it
                        settings.autoNext = it
                    }
                    Spacer(Modifier.height(8.dp))
                    Text("图片播放", fontSize = 13.sp, color = Color.Gray)
                    // Image order is persisted to imageRandom, separately from the video order.
                    PlayOrderRow(imageRandomState.value) {
                        imageRandomState.value = it
                        settings.imageRandom = it
                    }
                    SettingsRow("图片循环播放", imageLoopState.value) {
                        imageLoopState.value = it
                        settings.imageLoop = it
                    }
                    SettingsRow("记住进度", rememberProgressState.value) {
                        rememberProgressState.value = it
                        settings.rememberProgress = it
                    }
                    SettingsRow("自动旋转", autoRotateState.value) {
                        autoRotateState.value = it
                        settings.autoRotate = it
                    }
                    // Stretch and zoom exclude each other for each media type. Turning stretch on
                    // forces zoom off in both the state and the store, for example zoom on then
                    // stretch on gives stretch true and zoom false. Turning stretch off leaves
                    // zoom untouched, so both may end up off.
                    SettingsRow("视频拉伸全屏", videoStretchState.value) {
                        videoStretchState.value = it
                        settings.videoStretch = it
                        if (it) { videoZoomState.value = false; settings.videoZoom = false }
                    }
                    // Mirror of the stretch row: turning zoom on clears stretch.
                    SettingsRow("视频放大全屏", videoZoomState.value) {
                        videoZoomState.value = it
                        settings.videoZoom = it
                        if (it) { videoStretchState.value = false; settings.videoStretch = false }
                    }
                    // The same exclusion, applied to the image fields.
                    SettingsRow("图片拉伸全屏", imageStretchState.value) {
                        imageStretchState.value = it
                        settings.imageStretch = it
                        if (it) { imageZoomState.value = false; settings.imageZoom = false }
                    }
                    SettingsRow("图片放大全屏", imageZoomState.value) {
                        imageZoomState.value = it
                        settings.imageZoom = it
                        if (it) { imageStretchState.value = false; settings.imageStretch = false }
                    }
                    SettingsRow("图片灵动效果", kenBurnsState.value) {
                        kenBurnsState.value = it
                        settings.kenBurns = it
                    }
                    SettingsRow("从系统相册导入", importFromGalleryState.value) {
                        importFromGalleryState.value = it
                        settings.importFromGallery = it
                    }
                    if (!inVault) {
                        // 主体入口的密码锁，与隐私空间独立
                        SettingsRow("密码锁屏", appLockState.value) {
                            // With no stored PIN hash the switch is not flipped; the caller is
                            // asked to start PIN setup and the panel closes, so appLockState and
                            // appLockEnabled stay false here.
                            if (it) {
                                if (settings.pinHash.isBlank()) {
                                    // 还没设过密码：先去设密码
                                    onNeedSetPin(); onDismiss()
                                } else {
                                    appLockState.value = true
                                    settings.appLockEnabled = true
                                }
                            } else {
                                // Turning off only clears the flag and keeps pinHash, so turning
                                // it on again later needs no new PIN.
                                appLockState.value = false
                                settings.appLockEnabled = false
                            }
                        }
                    } else {
                        // 隐私空间里：切换隐私空间自身的密码锁
                        SettingsRow("密码锁屏", privacyLockState.value) {
                            if (it) {
                                // The same guard for the vault scope: with no vault PIN,
                                // onChangePin is used to create one before the panel closes, and
                                // the switch stays off.
                                if (privacy.pinHash.isBlank()) {
                                    onChangePin(); onDismiss()
                                } else {
                                    privacyLockState.value = true
                                    privacy.pinLockOn = true
                                }
                            } else {
                                privacyLockState.value = false
                                privacy.pinLockOn = false
                            }
                        }
                        Text(
                            "关掉后，打开软件直接进隐私空间，不需要密码。",
                            fontSize = 12.sp, color = Color.Gray,
                        )
                    }
                    // 改密码：隐私空间管自己的 PIN，主体入口管主入口 PIN
                    if ((inVault && privacy.pinHash.isNotBlank()) ||
                        (!inVault && settings.pinHash.isNotBlank())
                    ) {
                        // onChangePin is passed on directly, so this path does not call onDismiss,
                        // unlike the set-PIN paths above.
                        TextButton(onClick = onChangePin) {
                            Text(if (inVault) "修改隐私空间密码" else "修改密码")
                        }
                    }
                    SettingsRow("指纹解锁", biometricState.value) {
                        if (it) {
                            // Devices that fail canUseBiometric get only a toast, and
                            // biometricState is left as it was.
                            if (!canUseBiometric(context)) {
                                Toast.makeText(context, "此设备不支持指纹", Toast.LENGTH_SHORT).show()
                            } else {
                                // 弹指纹框前先把设置对话框收掉
                                onDismiss()
                                // 延一轮再弹，等设置对话框先收起
                                activity.window.decorView.post {
                                  // The try sits inside the posted runnable because that runnable
                                  // runs later on the main thread, outside this click handler, so
                                  // a try placed around post would not catch a throw from
                                  // enrollFingerprint.
                                  try {
                                    // inVault tells enrollFingerprint which scope to register. The
                                    // callback only reports the outcome as a toast and does not
                                    // set biometricState itself.
                                    activity.enrollFingerprint(inVault) { ok ->
                                        Toast.makeText(
                                            context,
                                            if (ok) { if (inVault) "已开启隐私空间指纹" else "已开启指纹解锁" } else "指纹验证取消",
                                            Toast.LENGTH_SHORT,
                                        ).show()
                                    }
                                  } catch (_: Throwable) {
                                    // 开启指纹出错时只提示，不让异常带崩 app
                                    Toast.makeText(context, "此设备无法开启指纹", Toast.LENGTH_SHORT).show()
                                  }
                                }
                            }
                        } else {
                            // 关闭：清掉已登记的指纹，开关落回关闭
                            activity.clearFingerprint(inVault)
                            // Clearing the stored fingerprint is left to clearFingerprint; only
                            // the displayed switch is reset here.
                            biometricState.value = false
                        }
                    }
                    if (inVault) Text(
                        "没点退出之前，下次打开可以用指纹解锁，还是隐私空间。退出后再用指纹，回到主体。",
                        fontSize = 12.sp, color = Color.Gray,
                    )
                    // 回播：存在 mainSettings 里
                    SettingsRow("回播", returnPlayDirectState.value) {
                        // Written to mainSettings rather than settings, so the value does not
                        // depend on inVault.
                        returnPlayDirectState.value = it
                        mainSettings.returnPlayDirect = it
                    }
                    Text(
                        "看视频或图片时退出，打开后解锁会接着播。关掉则回到主页，不自动播放。",
                        fontSize = 12.sp, color = Color.Gray,
                    )
                    // 卸载保护：开关交给 activity 去开启/关闭
                    SettingsRow("卸载需要密码", uninstallProtectState.value) {
                        // This always checks the PIN in settings, whatever inVault is. Neither
                        // branch writes uninstallProtectState, so the switch only changes when the
                        // caller updates it.
                        if (it) {
                            // 开启前必须有密码，没密码就引导建密码
                            if (settings.pinHash.isBlank()) {
                                // The toast explains why the switch stays off before PIN setup
                                // starts and the panel closes.
                                Toast.makeText(context, "卸载保护需要先设置 6 位密码", Toast.LENGTH_SHORT).show()
                                onNeedSetPin(); onDismiss()
                            } else {
                                // No state is written on this path; whether the switch turns on
                                // depends on what requestEnableUninstallProtect does.
                                activity.requestEnableUninstallProtect()
                            }
                        } else {
                            activity.requestDisableUninstallProtect()
                        }
                    }
                    Text(
                        "开启后需激活设备管理器。建议同时打开无障碍「私影」，卸载时会弹出密码。",
                        fontSize = 12.sp, color = Color.Gray,
                    )
                    Spacer(Modifier.height(10.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("图片自动下一张")
                        // Steps of one second, held to the range 1 to 120. At 1 a minus press
                        // gives 0, which is raised back to 1, and at 120 a plus press stays at
                        // 120. Each press saves the clamped value to the store at once.
                        SecondsStepper(
                            slideshowIntervalState.intValue, "秒",
                            onMinus = {
                                slideshowIntervalState.intValue =
                                    (slideshowIntervalState.intValue - 1).coerceAtLeast(1)
                                settings.slideshowIntervalSec = slideshowIntervalState.intValue
                            },
                            onPlus = {
                                slideshowIntervalState.intValue =
                                    (slideshowIntervalState.intValue + 1).coerceAtMost(120)
                                settings.slideshowIntervalSec = slideshowIntervalState.intValue
                            },
                        )
                    }
                    // 壁纸轮换：开关显示为开，或轮换正在运行
                    SettingsRow("壁纸轮换", wallpaperRotateState.value || wallpaperRunningState.value) {
                        // When turned on with no images in the repository, only a toast appears
                        // and wallpaperRotateState stays false. The repository is queried at click
                        // time, so images imported after the panel opened are counted.
                        if (it) {
                            // 没有图片时不开启轮换
                            if (repository.getByType(MediaType.IMAGE).isEmpty()) {
                                Toast.makeText(context, "请先在图片页导入照片", Toast.LENGTH_SHORT).show()
                            } else {
                                // The flag is set before startRotate, so the row shows on at once
                                // without waiting for wallpaperRunningState.
                                wallpaperRotateState.value = true
                                WallpaperHelper.startRotate(context)
                        }
                        } else {
                            // Turning off clears the requested flag and stops rotation. Because
                            // the row shows the OR of both values, it reads off only once
                            // wallpaperRunningState is also false.
                            wallpaperRotateState.value = false
                            WallpaperHelper.stopRotate(context)
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("壁纸间隔")
                        // Steps of five seconds, held to the range 5 to 3600. For example, 7 minus
                        // 5 gives 2, which is raised to 5, and 3598 plus 5 gives 3603, which is
                        // lowered to 3600.
                        SecondsStepper(
                            wallpaperIntervalState.intValue, "秒",
                            onMinus = {
                                wallpaperIntervalState.intValue =
                                    (wallpaperIntervalState.intValue - 5).coerceAtLeast(5)
                                settings.wallpaperIntervalSec = wallpaperIntervalState.intValue
                            },
                            onPlus = {
                                wallpaperIntervalState.intValue =
                                    (wallpaperIntervalState.intValue + 5).coerceAtMost(3600)
                                settings.wallpaperIntervalSec = wallpaperIntervalState.intValue
                            },
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    // These actions exist only inside the vault.
                    if (inVault) {
                        // onLeavePrivacy is passed on directly; the panel does not call onDismiss
                        // here.
                        TextButton(onClick = onLeavePrivacy) { Text("退出隐私空间") }
                        // 删除前先弹二次确认
                        TextButton(
                            onClick = { confirmWipeState.value = true },
                        ) { Text("删除隐私空间") }
                        Text(
                            "删除后，隐私空间里的媒体会全部清掉。",
                            fontSize = 12.sp, color = Color.Gray,
                        )
                    }
                    UpdateSettingsEntry()
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "私影  1.2.39",
                        modifier = holdMs(Modifier, 3000) {
                            // return@holdMs leaves only this lambda, so inside the vault the
                            // action does nothing and the panel stays open.
                            if (inVault) return@holdMs   // 已在隐私空间里，不再跳转
                            // The panel closes first. Then privacy.enabled picks the route: an
                            // enabled vault is entered, otherwise vault setup starts.
                            onDismiss()
                            if (privacy.enabled) onEnterPrivacy() else onSetupPrivacy()
                        },
                        fontSize = 13.sp,
                        color = Color.Gray,
                    )
                }
    }
}
