/*
 * Moves media files between two peers through an HTTP relay, so the peers never connect to each
 * other directly. The sender posts a JSON description to a room's begin endpoint. It then streams
 * the cover bytes, followed by the body bytes, to the push endpoint as one fixed-length body. The
 * listener loops: it checks that a relay answers, blocks on the wait endpoint for a description,
 * then pulls the stream and splits it by the declared lengths into temp files that it hands to a
 * callback. The chosen base is cached in one volatile field that all calls share, and until ping
 * succeeds, requests fall back to the first base.
 */
package com.torrivio.player.data

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

/**
 * 经公网中转收发分享文件的客户端。
 */
object LanCloud {

    /** 中转端点列表。 */
    private val BASES = listOf("https://relay.example/sy-share")

    /** 探测成功后缓存的端点。 */
    @Volatile private var base: String? = null

    /** 已有缓存端点时只探测它，否则依次探测各端点，首个应答的即被采用。 */
    fun ping(): Boolean {
        // A failed probe never clears the cached base, so later calls keep probing only that base.
        base?.let { return pingBase(it) }
        for (b in BASES) if (pingBase(b)) { base = b; return true }
        return false
    }

    private fun pingBase(b: String): Boolean = try {
        val c = open("$b/share/ping", "GET") ?: return false
        // Timeouts are set before responseCode, which is the call that actually opens the
        // connection.
        c.connectTimeout = 3000; c.readTimeout = 3000
        val code = c.responseCode
        c.disconnect()
        code in 200..299
    } catch (_: Exception) { false }

    private fun root(): String = base ?: BASES.first()

    /**
     * 取传输码：房间号非空用房间号，否则用 PIN。
     * 只保留字母、数字、横线和下划线，最多 24 个字符。
     */
    fun roomOf(peer: LanPeer): String {
        // Example: a room of "  " falls back to the PIN, and a room of "ab c/1" becomes "abc1".
        val raw = peer.room?.takeIf { it.isNotBlank() } ?: peer.pin
        return raw.filter { it.isLetterOrDigit() || it == '-' || it == '_' }.take(24)
    }

    /**
     * 监听投递：循环等对端推送，每到一份取到临时文件交回去，监听继续。
     * [running] 关掉或等待被中断为止。单个包失败不中断监听。
     */
    fun listen(
        pin: String,
        running: AtomicBoolean,
        tmpDir: File,
        onItem: (LanMeta, File, File?) -> Unit,
    ) {
        tmpDir.mkdirs()
        var fails = 0
        while (running.get()) {
            if (!ping()) {
                fails++
                try { Thread.sleep(if (fails > 2) 8000L else 2000L) } catch (_: Exception) { return }
                continue
            }
            fails = 0
            // A null result (timeout, error or empty reply) just starts another round, which pings
            // again first.
            val meta = waitMeta(pin) ?: continue
            // nanoTime in the names keeps successive items from overwriting each other in tmpDir.
            val cover = if (meta.coverLength > 0) File(tmpDir, "cover-${System.nanoTime()}.jpg") else null
            val body = File(tmpDir, "body-${System.nanoTime()}.${meta.ext}")
            try {
                // A continue inside try still runs finally, where deleting the not-yet-created
                // files does nothing.
                if (meta.size <= 0) continue
                val c = open("${root()}/share/$pin/pull", "GET") ?: continue
                c.connectTimeout = 8000; c.readTimeout = 300_000
                if (c.responseCode !in 200..299) { c.disconnect(); continue }
                // The stream carries the cover first and then the body, so reading exactly
                // coverLength bytes keeps the body aligned. Example: with cover 5000 and size
                // 1000000, the first 5000 bytes go to the jpg and the next 1000000 go to the body.
                c.inputStream.use { inp ->
                    cover?.let { f -> FileOutputStream(f).use { copyExact(inp, it, meta.coverLength) } }
                    FileOutputStream(body).use { copyExact(inp, it, meta.size) }
                }
                c.disconnect()
                // onItem runs before finally deletes both files, so the callback must use or copy
                // them before it returns.
                if (body.length() > 0) onItem(meta, body, cover)
            } catch (_: Exception) {
                // 单个包失败不中断监听；临时文件在 finally 中删除。
            } finally {
                body.delete(); cover?.delete()
            }
        }
    }

    /**
     * 把一份媒体文件交给对端。成功 true。
     * 以原始字节流上传，不用 multipart。
     */
    fun send(peer: LanPeer, media: LocalMedia, file: File, cover: File?): Boolean {
        // If filtering strips every character, the raw PIN is used unfiltered.
        val room = roomOf(peer).ifBlank { peer.pin }
        val ext = file.extension.ifBlank { "bin" }.lowercase().take(8)
        // A cover of 32 bytes or less counts as absent: it is declared as 0 and not sent.
        val coverLen = if (cover != null && cover.isFile && cover.length() > 32) cover.length() else 0L

        val meta = JSONObject()
            .put("pin", peer.pin)
            .put("title", media.title)
            .put("type", media.type.name)
            .put("artist", media.artist)
            .put("duration", media.durationMs)
            .put("ext", ext)
            .put("cover", coverLen)
            .put("size", file.length())

        // 先提交元数据（JSON）。
        val begin = open("${root()}/share/$room/begin", "POST") ?: return false
        return try {
            begin.connectTimeout = 6000; begin.readTimeout = 8000
            begin.doOutput = true
            begin.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            begin.outputStream.use { it.write(meta.toString().toByteArray()) }
            // A rejected begin returns before any bytes are pushed.
            if (begin.responseCode !in 200..299) { begin.disconnect(); return false }
            begin.disconnect()

            // 再推原始字节流（封面前缀 + 本体）。
            val total = file.length() + coverLen
            val push = open("${root()}/share/$room/push", "POST") ?: return false
            push.connectTimeout = 8000; push.readTimeout = 300_000
            push.doOutput = true
            // Fixed-length streaming sends the body without buffering it whole in memory.
            push.setFixedLengthStreamingMode(total)
            push.setRequestProperty("Content-Type", "application/octet-stream")
            push.outputStream.use { out ->
                if (coverLen > 0 && cover != null) {
                    FileInputStream(cover).use { it.copyTo(out, STREAM) }
                }
                FileInputStream(file).use { it.copyTo(out, STREAM) }
                out.flush()
            }
            val code = push.responseCode
            push.disconnect()
            code in 200..299
        } catch (_: Exception) { false }
    }

    /** 阻塞等一条投递的元数据；失败或响应为空时返回 null。 */
    private fun waitMeta(pin: String): LanMeta? {
        val c = open("${root()}/share/$pin/wait", "GET") ?: return null
        return try {
            // The 22 s read timeout bounds the long poll; a timeout throws and yields null.
            c.connectTimeout = 6000; c.readTimeout = 22_000
            // Returning inside try still runs finally, so the connection is disconnected.
            if (c.responseCode !in 200..299) return null
            val text = c.inputStream.bufferedReader().use { it.readText() }
            if (text.isBlank()) null
            else {
                val j = JSONObject(text)
                LanMeta(
                    title = j.optString("title").ifBlank { "未命名" },
                    type = runCatching { MediaType.valueOf(j.optString("type")) }.getOrElse { MediaType.VIDEO },
                    artist = j.optString("artist"),
                    durationMs = j.optLong("duration"),
                    ext = j.optString("ext")
                        .filter { it != '/' && it != '\\' && it != '\u0000' }
                        .take(8)
                        .ifBlank { "bin" },
                    coverLength = j.optLong("cover"),
                    size = j.optLong("size"),
                )
            }
        } catch (_: Exception) { null } finally { runCatching { c.disconnect() } }
    }

    /** 按长度精确读取；流提前结束则抛 IOException。 */
    private fun copyExact(input: InputStream, out: OutputStream, count: Long) {
        val buf = ByteArray(STREAM)
        var left = count
        while (left > 0) {
            // Each read is capped at the bytes left, so it never consumes bytes of the next
            // segment.
            val r = input.read(buf, 0, minOf(STREAM.toLong(), left).toInt())
            if (r <= 0) break
            out.write(buf, 0, r); left -= r
        }
        out.flush()
        // This exception reaches listen's catch, so a truncated item is dropped and its temp files
        // are deleted.
        if (left > 0) throw IOException("cut off")
    }

    private fun open(url: String, method: String): HttpURLConnection? = try {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.instanceFollowRedirects = true
        c.useCaches = false
        c.setRequestProperty("Accept", "*/*")
        c
    } catch (_: Exception) { null }

    /**
     * The buffer size used for reading and copying in both directions.
     */
    private const val STREAM = 256 * 1024
}
