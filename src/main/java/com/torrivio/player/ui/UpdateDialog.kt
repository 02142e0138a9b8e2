/*
 * Shows the in-app update dialog and a settings button that checks for updates by hand, both
 * driven by the shared AppUpdate state flow. UpdateHost shows nothing unless there is a release
 * and show is set. It picks its body text and confirm button from the current phase: IDLE and
 * ERROR start a download, and READY either opens the system installer or opens the permission
 * page. A mandatory release removes every way to dismiss the dialog. install and openPerm call
 * beginInAppNavigation before each startActivity and show a toast if the launch throws.
 */
package com.torrivio.player.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.torrivio.player.MainActivity
import com.torrivio.player.data.AppUpdate
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 更新弹窗：有新版本且需要显示时弹出，展示下载、校验、安装各阶段。
 */

@Composable
fun UpdateHost(activity: MainActivity) {
    val state by AppUpdate.state.collectAsState()
    // resumeTick is only used as a remember key, so the mandatory check and the permission read
    // are redone each time the activity ticks it, such as after the user returns from system
    // settings.
    val resumed by activity.resumeTick.collectAsState()
    // Returning early from a composable emits no UI, so the dialog disappears as soon as the
    // release becomes null or show becomes false.
    val release = state.release ?: return
    if (!state.show) return

    // 是否强制升级
    val mandatory = remember(release, resumed) { AppUpdate.isMandatory(activity, release) }
    // 权限状态：每次回到前台重读
    val canInstall = remember(resumed, state.phase) {
        // Phase is also a key, so reaching READY re-reads the permission even if the activity
        // never left the foreground.
        activity.packageManager.canRequestPackageInstalls()
    }
    val scope = rememberCoroutineScope()

    // Outside clicks are turned off below, so this callback only runs on back press, and only when
    // the release is not mandatory.
    AlertDialog(
        onDismissRequest = { if (!mandatory) AppUpdate.later() },
        title = {
            Text(if (release.name.isNotBlank()) "发现新版本 ${release.name}" else "发现新版本")
        },
        text = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                Text("当前版本 1.2.86", color = Color.Gray, fontSize = 13.sp)
                if (mandatory) {
                    Spacer(Modifier.height(6.dp))
                    Text("这个版本必须升级后才能继续使用。",
                        color = Color(0xFFFF5252), fontSize = 14.sp)
                }
                if (release.notes.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(release.notes, fontSize = 14.sp)
                }
                Spacer(Modifier.height(12.dp))
                when (state.phase) {
                    AppUpdate.Phase.IDLE -> {
                        Text("安装包 ${mb(release.size)}", color = Color.Gray, fontSize = 13.sp)
                    }
                    AppUpdate.Phase.DOWN -> {
                        // When the download has not reported a total (zero or less), the size from
                        // the release is used instead.
                        val total = if (state.total > 0) state.total else release.size
                        // If done is 3 MB and total is 12 MB, the fraction is 0.25 and the text
                        // shows 25%. coerceIn keeps the bar at 100% if done goes past total, and a
                        // zero total gives 0 instead of dividing by zero.
                        val pct = if (total > 0) (state.done.toFloat() / total).coerceIn(0f, 1f) else 0f
                        LinearProgressIndicator(
                            progress = { pct },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(6.dp))
                        Text("正在下载 ${mb(state.done)} / ${mb(total)}（${(pct * 100).toInt()}%）",
                            fontSize = 13.sp)
                    }
                    AppUpdate.Phase.VERIFY -> {
                        Text("正在校验安装包…", fontSize = 13.sp)
                    }
                    AppUpdate.Phase.READY -> {
                        if (canInstall) {
                            Text("下载完成。点「安装」，再在系统页面点「安装」。", fontSize = 13.sp)
                        } else {
                            Text("安装更新需要允许私影「安装未知应用」。点「去开启」，" +
                                "在系统设置里打开开关，返回后再点「安装」。", fontSize = 13.sp)
                        }
                    }
                    AppUpdate.Phase.ERROR -> {
                        // The error code is mapped to a message by errText, and unknown codes get
                        // the generic message.
                        Text(errText(state.err), color = Color(0xFFFF5252), fontSize = 13.sp)
                    }
                }
            }
        },
        confirmButton = {
            when (state.phase) {
                // Both IDLE and ERROR call start, so Retry runs the same path as the first
                // download.
                AppUpdate.Phase.IDLE ->
                    TextButton({ AppUpdate.start(activity) }) { Text("下载并安装") }
                AppUpdate.Phase.ERROR ->
                    TextButton({ AppUpdate.start(activity) }) { Text("重试") }
                AppUpdate.Phase.READY ->
                    if (canInstall) TextButton({ install(scope, activity) }) { Text("安装") }
                    else TextButton({ openPerm(activity) }) { Text("去开启") }
                else -> {} // 下载中/校验中：按钮区仅保留（非强制时）的稍后
            }
        },
        dismissButton = {
            if (!mandatory) {
                TextButton({ AppUpdate.later() }) { Text("稍后") }
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = !mandatory,
            dismissOnClickOutside = false,
        ),
    )
}

/**
 * This runs in the composition's scope, so the coroutine is cancelled if the dialog leaves the
 * composition before the file lookup finishes.
 */
private fun install(scope: CoroutineScope, activity: MainActivity) {
    scope.launch {
        // readyFile runs on the IO dispatcher. A null result ends the call without any message.
        val f = withContext(Dispatchers.IO) { AppUpdate.readyFile(activity) } ?: return@launch
        // The permission is checked again here because canInstall in the dialog can be stale by
        // the time the button is tapped.
        if (!activity.packageManager.canRequestPackageInstalls()) return@launch
        try {
            // getUriForFile throws IllegalArgumentException if the file is not under a path
            // configured for this authority, and the catch below turns that into a toast.
            val uri = androidx.core.content.FileProvider.getUriForFile(
                activity, "com.torrivio.player.updatefiles", f)
            // The read grant lets the installer open the content URI, since it cannot read this
            // app's private file directly.
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            com.torrivio.player.TorriVioApp.beginInAppNavigation()
            activity.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(activity, "无法打开安装程序", Toast.LENGTH_SHORT).show()
        }
    }
}

/** 跳系统"安装未知应用"授权页 */
private fun openPerm(activity: MainActivity) {
    try {
        com.torrivio.player.TorriVioApp.beginInAppNavigation()
        // The package: URI opens the unknown-sources toggle for this app only, not the general
        // list.
        activity.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}"))
        )
    } catch (e: Exception) {
        Toast.makeText(activity, "无法打开设置", Toast.LENGTH_SHORT).show()
    }
}

// ── 设置页入口：手动检查更新 ──
@Composable
fun UpdateSettingsEntry() {
    val context = LocalContext.current
    val state by AppUpdate.state.collectAsState()
    TextButton({
        // Only NONE and FAILED give feedback here, because any other result is shown by the state
        // flow, for example through UpdateHost.
        AppUpdate.checkNow(context) { result ->
            when (result) {
                AppUpdate.CheckResult.NONE ->
                    Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show()
                AppUpdate.CheckResult.FAILED ->
                    Toast.makeText(context, "检查更新失败，请检查网络", Toast.LENGTH_SHORT).show()
                else -> {} // 其他结果不提示
            }
        }
    }) {
        // checking comes from the same state flow, so the label changes while a check runs without
        // any local state.
        Text(if (state.checking) "正在检查更新…" else "检查更新（当前 1.2.86）")
    }
}

/**
 * 1048576 is 1024 × 1024, so 5242880 bytes becomes "5.0 MB". Locale.US makes sure the decimal
 * separator is always a dot.
 */
private fun mb(bytes: Long): String = String.format(Locale.US, "%.1f MB", bytes / 1048576.0)

private fun errText(code: String): String = when (code) {
    "bad_pkg" -> "下载到的不是私影安装包，已删除。请点「重试」。"
    "bad_sha", "bad_size" -> "安装包不完整或被改动过，已删除。请点「重试」。"
    "bad_sig" -> "安装包签名和手机上的私影不一致，已删除。请点「重试」。"
    "bad_ver" -> "安装包版本不对，已删除。请点「重试」。"
    "net" -> "下载失败，请检查网络后点「重试」。"
    "disk" -> "保存安装包失败，请检查存储空间后点「重试」。"
    else -> "升级失败，请点「重试」。"
}
