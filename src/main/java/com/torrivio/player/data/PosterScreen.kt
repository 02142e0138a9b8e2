package com.torrivio.player.data

import android.content.Context
import android.net.wifi.WifiManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 海报屏：手机连上它自己的 Wi-Fi 热点后，它就是这个 Wi-Fi 的网关。
 * 文件逐个以 HTTP POST 发到 http://<网关>:8080/upload（type=image|video, name=文件名）。
 * 设了 torrivio.poster.host 时用它当地址。
 */
object PosterScreen {
    private const val PORT = 8080

    /** 逐个发送；每个文件发送前看一次 cancelled。返回给用户看的结果。 */
    fun cast(
        context: Context,
        files: List<File>,
        isVideo: List<Boolean>,
        cancelled: AtomicBoolean,
        progress: (String) -> Unit,
    ): String {
        if (files.isEmpty()) return "没有可投的图片或视频"
        val host = address(context) ?: return "没连上海报屏的热点"
        // isVideo must hold an entry for every file, matched by index.
        files.forEachIndexed { i, file ->
            if (cancelled.get()) return "已取消"
            progress("正在发送 ${i + 1}/${files.size} ${file.name}")
            // Sending stops at the first failure; earlier files stay sent and later ones are never
            // tried.
            if (!send(host, file, isVideo[i])) return "发送失败：${file.name}"
        }
        return "已投 ${files.size} 个到海报屏"
    }

    /** 当前 Wi-Fi 的网关（DhcpInfo 里是小端序的 int）；没连 Wi-Fi 为 null。 */
    private fun address(context: Context): String? {
        // The property is checked before Wi-Fi, so it works even when Wi-Fi is off.
        System.getProperty("torrivio.poster.host")?.let { return it }
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return null
        @Suppress("DEPRECATION")
        val g = wm.dhcpInfo?.gateway ?: 0
        // Zero means no gateway is known, so cast reports that the hotspot is not connected.
        if (g == 0) return null
        return "${g and 0xff}.${g shr 8 and 0xff}.${g shr 16 and 0xff}.${g ushr 24 and 0xff}"
    }

    /**
     * Any exception, such as a connect or read timeout or an I/O error, counts as a failed send.
     */
    private fun send(host: String, file: File, video: Boolean): Boolean = try {
        val type = if (video) "video" else "image"
        val url = URL("http://$host:$PORT/upload?type=$type&name=${URLEncoder.encode(file.name, "UTF-8")}")
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 5_000
            conn.readTimeout = 60_000
            // The body streams with Content-Length set to the file size instead of being buffered
            // in memory.
            conn.setFixedLengthStreamingMode(file.length())
            conn.setRequestProperty("Content-Type", if (video) "video/mp4" else "image/jpeg")
            conn.outputStream.use { out -> file.inputStream().use { it.copyTo(out) } }
            conn.responseCode in 200..299
        } finally {
            conn.disconnect()
        }
    } catch (_: Exception) {
        false
    }
}
