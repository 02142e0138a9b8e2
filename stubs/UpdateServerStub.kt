package com.torrivio.player.stubs

import java.io.File
import java.io.RandomAccessFile
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * Stands in for the update server https://update-host.example/sy-update/ (AppUpdate).
 * It publishes the one APK in the folder it is given: `<name>-<code>.apk` (e.g. 1.3.0-130.apk),
 * with the notes from notes.txt beside it. latest.json is built on each request from the file
 * (code and name from its file name, size and sha256 from its bytes); the APK itself is served
 * with Range support; an empty folder answers 204 (no release).
 */
object UpdateServerStub {
    const val HOST = "update-host.example"
    private val APK = Regex("(.+)-(\\d+)\\.apk")

    /** Range headers of the APK requests, in order ("" for none). */
    val ranges = CopyOnWriteArrayList<String>()

    fun install(folder: File) {
        ranges.clear()
        StubServer.register(HOST) { ex ->
            val path = ex.requestURI.path
            val apk = folder.listFiles()?.firstOrNull { APK.matches(it.name) }
            when {
                path == "/sy-update/latest.json" -> {
                    if (apk == null) { StubServer.reply(ex, 204, "application/json", ByteArray(0)); return@register }
                    val m = APK.matchEntire(apk.name)!!
                    val notes = File(folder, "notes.txt").takeIf { it.isFile }?.readText().orEmpty()
                    val body = JSONObject()
                        .put("code", m.groupValues[2].toLong())
                        .put("name", m.groupValues[1])
                        .put("size", apk.length())
                        .put("sha256", sha256(apk))
                        .put("minCode", 0)
                        .put("package", "com.torrivio.player")
                        .put("file", URLEncoder.encode(apk.name, "UTF-8"))
                        .put("notes", JSONObject().put("zh", notes))
                    StubServer.reply(ex, 200, "application/json", body.toString().toByteArray())
                }
                apk != null && URLDecoder.decode(path.removePrefix("/sy-update/"), "UTF-8") == apk.name -> {
                    val range = ex.requestHeaders.getFirst("Range").orEmpty()
                    ranges += range
                    val size = apk.length()
                    // Only the open-ended form bytes=N- is honoured; any other Range value, such
                    // as bytes=0-99, still gets a 206 answer carrying the whole file from byte 0.
                    val from = Regex("bytes=(\\d+)-").matchEntire(range)?.groupValues?.get(1)?.toLong() ?: 0L
                    if (from >= size) {
                        ex.responseHeaders.set("Content-Range", "bytes */$size")
                        StubServer.reply(ex, 416, "text/plain", ByteArray(0))
                        return@register
                    }
                    val bytes = ByteArray((size - from).toInt())
                    RandomAccessFile(apk, "r").use { it.seek(from); it.readFully(bytes) }
                    if (range.isNotEmpty()) ex.responseHeaders.set("Content-Range", "bytes $from-${size - 1}/$size")
                    StubServer.reply(ex, if (range.isNotEmpty()) 206 else 200, "application/vnd.android.package-archive", bytes)
                }
                else -> StubServer.reply(ex, 404, "text/plain", ByteArray(0))
            }
        }
    }

    private fun sha256(f: File): String =
        MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
}
