package com.torrivio.player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrivio.player.data.LanShare
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaFileStore
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.MediaType
import com.torrivio.player.data.PosterScreen
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 图片类型，或扩展名是常见图片格式 */
private fun posterPicture(media: LocalMedia, file: File): Boolean =
    media.type == MediaType.IMAGE ||
        file.extension.lowercase() in setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif")

/** 把媒体解析成本地文件，必要时转成 jpeg */
private fun posterFile(context: Context, media: LocalMedia): File? {
    // Tried in order: shared local file, stored copy, then a copy of the content or file URI; null
    // when all three fail.
    val raw = LanShare.localFile(media)
        ?: MediaFileStore.findLocal(context, media.id)
        ?: copyUri(context, media)
        ?: return null
    return jpegIfNeeded(context, media, raw)
}

private fun copyUri(context: Context, media: LocalMedia): File? {
    val src = media.uri
    // Other schemes such as http return null here, so the dialog downloads them first and retries.
    if (src.scheme != "content" && src.scheme != "file") return null
    val ext = uriExt(src, media).ifBlank { "bin" }
    val dst = File(context.cacheDir, "poster-${media.id}.$ext")
    return try {
        context.contentResolver.openInputStream(src)?.use { input ->
            dst.outputStream().use { out -> input.copyTo(out) }
        } ?: return null
        // An empty copy counts as a failure, so no zero-byte file is returned.
        if (dst.isFile && dst.length() > 0) dst else null
    } catch (e: Exception) { null }
}

/**
 * jpg/jpeg/png/bmp 直接返回原文件。
 * 其余图片格式用 BitmapFactory 解码后重编码成 jpeg，失败时返回原文件。
 */
private fun jpegIfNeeded(context: Context, media: LocalMedia, file: File): File {
    if (!posterPicture(media, file)) return file
    val ext = file.extension.lowercase()
    if (ext in setOf("jpg", "jpeg", "png", "bmp")) return file
    val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return file
    val out = File(context.cacheDir, "poster-${media.id}.jpg")
    return try {
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // A zero-length output falls back to the original; the bitmap is recycled on every path.
        if (out.length() > 0) out else file
    } catch (_: Exception) { file } finally { bitmap.recycle() }
}

private fun uriExt(uri: Uri, media: LocalMedia): String {
    val tail = (uri.lastPathSegment ?: "").ifBlank { media.title }
    // Example: "Clip.HEIC" gives "heic", "a.jpeg2" is cut to "jpeg", and a name without a dot
    // gives "", which the caller turns into "bin".
    return tail.substringAfterLast('.', "").lowercase().filter { it.isLetterOrDigit() }.take(4)
}

fun canPoster(type: MediaType): Boolean = type == MediaType.VIDEO || type == MediaType.IMAGE ||
    type == MediaType.DOUYIN || type == MediaType.PARSE

@Composable
fun PosterCastDialog(items: List<LocalMedia>, repository: MediaRepository, onDismiss: () -> Unit) {
    val context = LocalContext.current
    var hint by remember { mutableStateOf("\u6b63\u5728\u51c6\u5907\u2026") }
    var done by remember { mutableStateOf(false) }
    // Atomic because the IO loop reads it while dialog callbacks and disposal set it on the main
    // thread.
    val cancelled = remember { AtomicBoolean(false) }

    LaunchedEffect(Unit) {
        val result = withContext(Dispatchers.IO) {
            val files = ArrayList<File>()
            // 每个文件是否按视频投
            val videos = ArrayList<Boolean>()
            for (media in items) {
                // Cancellation is checked once per item, so work already started for an item still
                // finishes.
                if (cancelled.get()) return@withContext "\u5df2\u53d6\u6d88"
                if (!canPoster(media.type)) continue
                // Reloaded so a copy downloaded earlier is picked up instead of the passed
                // snapshot.
                var fresh = repository.getById(media.id) ?: media
                withContext(Dispatchers.Main) { hint = "\u6b63\u5728\u51c6\u5907 ${fresh.title}" }
                var file = posterFile(context, fresh)
                if (file == null) {
                    // 远程地址先下载到本地再试一次
                    val scheme = fresh.uri.scheme
                    if (scheme != null && scheme.startsWith("http") && repository.downloadRemote(fresh.id)) {
                        fresh = repository.getById(media.id) ?: fresh
                        file = posterFile(context, fresh)
                    }
                }
                if (file != null) {
                    files.add(file)
                    // Files and videos are appended together so their indices stay aligned; each
                    // flag is true when that file is not a picture and is sent as video.
                    videos.add(!posterPicture(fresh, file))
                }
            }
            val handler = Handler(Looper.getMainLooper())
            // The progress callback is posted to the main looper before touching Compose state,
            // and messages arriving after cancellation are dropped.
            PosterScreen.cast(context, files, videos, cancelled) { msg ->
                handler.post { if (!cancelled.get()) hint = msg }
            }
        }
        hint = result
        done = true
        Toast.makeText(context, result, Toast.LENGTH_LONG).show()
    }

    DisposableEffect(Unit) {
        // Leaving the composition also stops the background loop.
        onDispose { cancelled.set(true) }
    }

    AlertDialog(
        onDismissRequest = {
            cancelled.set(true)
            onDismiss()
        },
        confirmButton = {
            TextButton(onClick = {
                cancelled.set(true)
                onDismiss()
            }) {
                Text(if (done) "\u5b8c\u6210" else "\u53d6\u6d88")
            }
        },
        title = { Text("投到海报屏") },
        text = {
            Column {
                Text(hint, fontSize = 14.sp)
                if (!done) {
                    Spacer(Modifier.height(12.dp))
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "\u5148\u5728\u7cfb\u7edf Wi-Fi \u91cc\u8fde\u4e0a\u6d77\u62a5\u5c4f\u7684\u70ed\u70b9\uff0c\u8fde\u4e0a\u518d\u6295\u3002\u70ed\u70b9\u5bc6\u7801\u662f\u4ec0\u4e48\u90fd\u4e0d\u7528\u7ba1\u3002",
                    color = Color.Gray,
                    fontSize = 12.sp,
                )
            }
        },
    )
}
