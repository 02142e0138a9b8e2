/*
 * Gate screen that stays up until the device is unlocked. On entry it derives a device code and
 * greets the licence server once, then polls its status every 3 seconds. Each reply goes through
 * LicenseApi.merge, which writes into the shared SettingsStore, and onUnlock fires as soon as
 * merge returns true. Alongside the polling, the user can copy the code, mail a request to the
 * developer (falling back to the clipboard), or enter a verification code. That code is checked
 * locally by License.verify, recorded with License.apply, and reported to the server in the
 * background.
 */
package com.torrivio.player

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrivio.player.data.License
import com.torrivio.player.data.LicenseApi
import com.torrivio.player.data.SettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/*
 * 「等开通」闸门。
 *
 * 两种开通，手机先连云端等：
 *  · 首选：发「设备码」给开发者 → 后台开通 → 这里 3 秒一问就自己开。
 *  · 备选：填验证码，由 License.verify 校验后记账。
 *
 * 输入框允许空格/横线。
 */

@Composable
private fun licenseFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White, unfocusedTextColor = Color.White,
    cursorColor = Color.White, focusedLabelColor = Color.Gray,
    unfocusedLabelColor = Color.Gray, focusedBorderColor = Color.White,
    unfocusedBorderColor = Color.White.copy(alpha = 0.35f)
)

/**
 * Replaces whatever is currently on the system clipboard with the given text as a plain-text clip.
 */
private fun copyText(context: Context, text: String) =
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText("torrivio", text))

/**
 * Yields the first clipboard item coerced to text, or an empty string when there is no primary
 * clip or the item gives no text, so callers never handle null.
 */
fun readClipboard(context: Context): String =
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip?.getItemAt(0)?.coerceToText(context)?.toString().orEmpty()

/** 直接打开「写邮件」交给任一能发信的 App；
 *  打不开再退回系统的选择页；邮箱没设或都走不通 → 申请内容复制到剪贴板兜底。 */
fun sendToDeveloper(context: Context, device: String) {
    // The body comes from License.requestText; both the mail and the clipboard fallback send this
    // same text.
    val body = License.requestText(device)
    val to = "developer@mail.example".trim()
    val subject = "私影开通 $device"

    if (to.isBlank()) {
        copyText(context, body)
        Toast.makeText(context, "已复制申请内容", Toast.LENGTH_LONG).show()
        return
    }

    // 把申请填进邮件客户端的撰写页，用户只管点发送
    val mailto = Intent(
        Intent.ACTION_SENDTO,
        Uri.parse("mailto:$to?subject=${Uri.encode(subject)}&body=${Uri.encode(body)}")
    )
    // The || short-circuits, so the chooser is only tried when the direct mailto launch throws,
    // for example when no app handles ACTION_SENDTO; runCatching turns each throw into a false
    // instead of a crash.
    val opened = runCatching { context.startActivity(mailto) }.isSuccess ||
        runCatching {
            context.startActivity(Intent.createChooser(mailto, "发给开发者"))
        }.isSuccess

    // Reached only when both launches failed, so the request text is still handed to the user
    // through the clipboard.
    if (!opened) {
        copyText(context, body)
        Toast.makeText(
            context,
            "打不开邮箱，申请内容已复制，请发给 $to",
            Toast.LENGTH_LONG
        ).show()
    }
}

@Composable
fun LicenseScreen(settings: SettingsStore, onUnlock: () -> Unit) {
    val context = LocalContext.current
    // Remembered so the code is computed once per composition; it also keys the LaunchedEffect
    // below, so polling restarts only if the device code changes.
    val device = remember { License.deviceCode(context) }
    // licenseUntil > 0 marks a device that was licensed before. With licenseUntil = 0 the screen
    // says "waiting for activation", while a positive but inactive value switches the wording to
    // "expired / waiting for renewal".
    val expired = settings.licenseUntil > 0 && License.isActive(settings) == false
    var code by remember { mutableStateOf("") }
    // Cleared on every edit and on a successful paste, so a stale message never outlives the input
    // that caused it.
    var error by remember { mutableStateOf("") }
    // 联网轮询的状态行
    var netState by remember { mutableStateOf("正在连开通服务器…") }
    val scope = rememberCoroutineScope()

    // 等开通：3 秒一问，到了就自己进来；断网也不影响填验证码
    LaunchedEffect(device) {
        // Runs on the IO dispatcher; a null reply is treated as the server being unreachable, but
        // polling below still starts in that case.
        val first = withContext(Dispatchers.IO) { LicenseApi.hello(device) }
        netState = when {
            first == null -> "连不上服务器，把设备码发给开发者，或填验证码"
            // When the first reply already unlocks, return skips the polling loop entirely.
            LicenseApi.merge(settings, first) -> { onUnlock(); return@LaunchedEffect }
            else -> if (expired) "已通知开发者，等待续期…" else "已通知开发者，等待开通…"
        }
        // The loop has no exit other than merge returning true. It stops when the screen leaves
        // composition, because the LaunchedEffect coroutine is cancelled and delay is cancellable.
        while (true) {
            delay(3_000)
            val r = withContext(Dispatchers.IO) { LicenseApi.status(device) }
            if (LicenseApi.merge(settings, r)) { onUnlock(); break }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(36.dp))
        Text("私影", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Text(
            text = if (expired) "会员已到期" else "等待开通",
            color = Color.Gray, fontSize = 15.sp
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = netState,
            color = Color.White, fontSize = 14.sp,
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(28.dp))
        // 首选：设备码。开发者在后台开通后，这里就自己开了
        Text("本机设备码", color = Color.Gray, fontSize = 13.sp)
        Spacer(Modifier.height(6.dp))
        // The formatted form is for display only; the copy button and the mail request use the raw
        // device string.
        Text(
            License.format(device),
            color = Color.White, fontSize = 28.sp,
            fontWeight = FontWeight.Bold, letterSpacing = 2.sp
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "开发者在电脑后台点开通后，这里会自己解开。连不上网时，也可以填验证码。",
            color = Color.Gray, fontSize = 12.sp, textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(16.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            TextButton(
                onClick = {
                    copyText(context, device)
                    Toast.makeText(context, "设备码已复制", Toast.LENGTH_SHORT).show()
                }
            ) { Text("复制", color = Mist) }

            // 发给开发者：带着设备码发到开发者邮箱。失败（没装邮箱等）
            // 自动降级为复制申请文本，无邮箱配置或发送失败都不会卡住用户。
            TextButton(
                onClick = { sendToDeveloper(context, device) }
            ) { BrandLabel("发给") }
        }

        Spacer(Modifier.height(20.dp))
        OutlinedTextField(
            value = code,
            onValueChange = {
                error = ""
                code = it.filter { ch -> ch.isDigit() || ch == ' ' || ch == '-' }.take(29)
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("验证码") },
            placeholder = { Text("0123 4567 8901 2345 6789") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            colors = licenseFieldColors()
        )
        if (error.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(error, color = Color(0xFFFF5252), fontSize = 13.sp)
        }

        Spacer(Modifier.height(16.dp))
        Button(
            onClick = {
                val clip = readClipboard(context)
                if (clip.count { it.isDigit() } == 20) {
                    code = License.format(clip)
                    error = ""
                } else {
                    error = "剪贴板里没有验证码"
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF2A2A2A), contentColor = Color.White
            )
        ) { Text("从剪贴板粘贴") }

        Spacer(Modifier.height(10.dp))
        Button(
            onClick = {
                val days = License.verify(code, device)
                if (days == null) {
                    error = "验证码无效，或不属于这台手机"
                } else {
                    // The licence is recorded locally first, so unlocking does not depend on the
                    // network.
                    License.apply(settings, days, code)
                    // 同时向云端报一份兑换记录
                    scope.launch(Dispatchers.IO) { LicenseApi.redeem(device, code) }
                    onUnlock()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.White, contentColor = Color.Black
            )
        ) { Text("开通") }
    }
}
