/*
 * Provides two Compose dialogs that share media between two devices on the same Wi-Fi network
 * through LanShare, plus a helper that keeps the screen on. The receive dialog shows a PIN, this
 * device's name and its IPv4 address, and starts a receiver session. Each file that arrives is
 * imported into the repository and counted. The send dialog listens for peer announcements and
 * lists the peers it finds; tapping one, or entering an IP and PIN by hand, sends every item in
 * turn. While either dialog is open it keeps the screen on and holds a Wi-Fi lock, and the sender
 * also holds a multicast lock; all of these are released in onDispose.
 */
package com.torrivio.player

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrivio.player.data.LanPeer
import com.torrivio.player.data.LanShare
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 接收端：显示验证码等另一台发送，收到的文件导入 [repository]。 */
@Composable
fun LanReceiveDialog(
    repository: MediaRepository,
    path: String?,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    var status by remember { mutableStateOf("正在准备…") }
    var received by remember { mutableIntStateOf(0) }
    // The PIN is remembered so it stays the same across recompositions, because the sender must
    // match exactly the value shown here.
    val pin = remember { LanShare.newPin() }
    val name = remember { LanShare.deviceName(context) }
    val ip = remember { LanShare.localIpv4() }

    // With the Unit key, the receiver starts once when the dialog enters composition and stops
    // only when the dialog leaves it, not on each recomposition.
    DisposableEffect(Unit) {
        keepScreenOn(context, true)
        val wifi = LanShare.wifiLock(context)
        // The increment in onItem is posted to the main looper, so the write to received happens
        // on the UI thread no matter which thread runs the callback.
        val handler = Handler(Looper.getMainLooper())
        val session = LanShare.startReceiver(
            context = context,
            pin = pin,
            onStatus = { status = it },
            onItem = { m, file, thumb ->
                repository.importLanFile(
                    file = file, type = m.type, title = m.title,
                    author = m.artist, durationMs = m.durationMs, coverFile = thumb, folderId = path,
                )
                handler.post { received += 1 }
            },
        )
        // The session is stopped first, so no more files are imported. Each lock is released only
        // if it is still held, and the screen flag is cleared last.
        onDispose { session.stop(); wifi?.let { if (it.isHeld) it.release() }; keepScreenOn(context, false) }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("同 Wi-Fi 接收") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text("另一台私影点「发送到另一台」。两台要连同一个 Wi-Fi。", color = Color.Gray, fontSize = 13.sp)
                Spacer(Modifier.height(12.dp))
                Text("验证码", color = Color.Gray, fontSize = 13.sp)
                Text(pin, color = Color.White, fontSize = 36.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text("本机  $name", color = Color.White, fontSize = 15.sp)
                // A null address means no IPv4 was found, so the Wi-Fi hint is shown in its place.
                Text("地址  ${ip ?: "没连上 Wi-Fi"}", color = Color.White, fontSize = 15.sp)
                Spacer(Modifier.height(10.dp))
                Text(status, color = Color.Gray, fontSize = 13.sp)
                if (received > 0) {
                    Text("已收到 $received 个", color = Color.White, fontSize = 15.sp)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(if (received > 0) "完成" else "关闭") }
        },
    )
}

/**
 * [items] 是要发出去的条目。
 */
@Composable
fun LanSendDialog(
    items: List<LocalMedia>,
    repository: MediaRepository,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Peer rows build up over the dialog's lifetime and are never removed while it stays open.
    var peers by remember { mutableStateOf(emptyList<LanPeer>()) }
    // Kept as a State object and read through .value, so sendTo, the delayed check and the UI all
    // see the same flag.
    val sending = remember { mutableStateOf(false) }
    var hint by remember { mutableStateOf("正在找同一 Wi-Fi 的私影…") }

    DisposableEffect(Unit) {
        keepScreenOn(context, true)
        val wifi = LanShare.wifiLock(context)
        val multi = LanShare.multicastLock(context)
        val handler = Handler(Looper.getMainLooper())
        // listenPeers returns a stop function, and onDispose calls it. Each update to peers is
        // posted to the main thread so that read-modify-write steps do not interleave.
        val stop = LanShare.listenPeers { p ->
            handler.post { peers = (peers + p).distinctBy { it.ip + it.pin } }
        }
        onDispose { stop(); multi?.let { if (it.isHeld) it.release() }; wifi?.let { if (it.isHeld) it.release() }; keepScreenOn(context, false) }
    }

    // 等一会儿还没发现设备，就提示手动填写。
    LaunchedEffect(Unit) {
        // This check runs once, 2500 ms after opening. It only changes the hint if no peer has
        // been found and no send has started.
        delay(2500)
        if (peers.isEmpty() && !sending.value) {
            hint = "没找到。确认另一台已点「同 Wi-Fi 接收」，或在下面填地址和验证码。"
        }
    }

    // 手动填地址和验证码兜底。
    var manualIp by remember { mutableStateOf("") }
    var manualPin by remember { mutableStateOf("") }

    // 逐条发给 [peer]；有成功的就关闭对话框，否则提示失败。
    fun sendTo(peer: LanPeer) {
        // Ignores a second tap while a batch is running and does nothing if there are no items.
        if (sending.value || items.isEmpty()) return
        sending.value = true
        hint = "正在发送…"
        // Only the launched coroutine changes this count, one item at a time, so no
        // synchronisation is needed.
        var ok = 0
        scope.launch {
            items.forEachIndexed { i, raw ->
                hint = "正在发送 ${i + 1}/${items.size}  ${raw.title}"
                // 发送前先准备好本地文件，准备失败就跳过这一条。
                // Items without a local file are downloaded first (ensureMediaReady); a failed
                // download marks the item as not ready.
                val ready = withContext(Dispatchers.IO) { ensureMediaReady(raw, repository) }
                // The record is read again after preparation so that any local file it produced is
                // used. If the record is gone, the original item is used instead.
                val m = repository.getById(raw.id) ?: raw
                val file = LanShare.localFile(m)
                // Skips only this item, and it counts as not sent in the final ok/total figure.
                if (!ready || file == null) return@forEachIndexed
                val done = withContext(Dispatchers.IO) { prepareAndSend(context, m, peer, file) }
                if (done) ok += 1
            }
            // The flag is reset before the toast, so the controls unlock whether or not anything
            // was sent. For example, if 2 of 3 items succeed, the toast shows "已发送 2/3" and the
            // dialog closes; with 0 the dialog stays open and shows the failure hint.
            sending.value = false
            Toast.makeText(context, "已发送 $ok/${items.size}", Toast.LENGTH_LONG).show()
            if (ok > 0) onDismiss() else hint = "发送失败。确认同一 Wi-Fi、验证码一致。"
        }
    }

    AlertDialog(
        onDismissRequest = { if (!sending.value) onDismiss() },
        title = { Text("同 Wi-Fi 发送") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    "先在另一台打开「导入 → 同 Wi-Fi 接收」，再点下面那台手机。要发 ${items.size} 个。",
                    color = Color.Gray, fontSize = 13.sp,
                )
                Spacer(Modifier.height(8.dp))
                if (sending.value) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(8.dp))
                }
                Text(hint, color = Color.Gray, fontSize = 13.sp)
                peers.forEach { p ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !sending.value) { sendTo(p) }
                            .padding(vertical = 10.dp),
                    ) {
                        Text(p.name, color = Color.White, fontSize = 16.sp)
                        Text("${p.ip}  ·  验证码 ${p.pin}", color = Color.Gray, fontSize = 13.sp)
                    }
                }
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = manualIp, onValueChange = { manualIp = it },
                    modifier = Modifier.fillMaxWidth(), enabled = !sending.value,
                    label = { Text("对方 IP（找不到设备时填）") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = manualPin,
                    onValueChange = { v -> manualPin = v.filter { it.isDigit() }.take(4) },
                    modifier = Modifier.fillMaxWidth(), enabled = !sending.value,
                    label = { Text("对方验证码") },
                    singleLine = true,
                )
                // Needs an IP that is not blank after trimming and exactly four digits. The manual
                // peer always uses LanShare.HTTP_PORT.
                TextButton(
                    enabled = !sending.value && manualIp.trim().isNotEmpty() && manualPin.length == 4,
                    onClick = {
                        sendTo(LanPeer("手动", manualIp.trim(), LanShare.HTTP_PORT, manualPin))
                    },
                ) { Text("按地址发送") }
            }
        },
        confirmButton = {
            TextButton(enabled = !sending.value, onClick = onDismiss) { Text("取消") }
        },
    )
}

/** 对话框开着时让屏幕常亮，关掉时恢复。 */
internal fun keepScreenOn(context: Context, on: Boolean) {
    // If the context is not an Activity, there is no window to change, so the call does nothing.
    val window = (context as? Activity)?.window ?: return
    if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
}
