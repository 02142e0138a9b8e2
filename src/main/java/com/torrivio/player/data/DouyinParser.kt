package com.torrivio.player.data

import android.net.Uri
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * 抖音解析。这里先只有取字节（封面等小文件）和 Referer 两样。
 */
object DouyinParser {

    private const val UA = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) " +
        "AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 " +
        "Mobile/15E148 Safari/604.1"

    /** 带手机浏览器头的 GET；非 2xx、出错或超过 [max] 字节都返回 null。 */
    fun getBytes(url: String, max: Int = 8 * 1024 * 1024): ByteArray? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 15_000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", UA)
                setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9")
                setRequestProperty("Referer", refererOf(url))
            }
            if (conn.responseCode !in 200..299) return null
            conn.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(16 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    // 超过上限就不要了，不返回半截
                    if (out.size() > max) return null
                }
                out.toByteArray()
            }
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    /** 抖音系 CDN 认 douyin.com 的 Referer；别的站用它自己的首页。 */
    fun refererOf(url: String): String {
        val u = Uri.parse(url)
        val host = u.host?.lowercase() ?: return "https://www.douyin.com/"
        val douyin = listOf("douyin", "iesdouyin", "amemv", "snssdk", "byteimg", "zjcdn")
        if (douyin.any { host.contains(it) }) return "https://www.douyin.com/"
        return "${u.scheme ?: "https"}://$host/"
    }
}
