package com.torrivio.player.data

import android.net.Uri
import org.json.JSONObject
import org.json.JSONTokener
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * 抖音解析：分享文字里找链接，短链跳到作品页，从页面的 _ROUTER_DATA 读标题、作者、视频或图集地址和封面。
 * 另有带手机浏览器头的取字节（封面等小文件）和 Referer。
 */
object DouyinParser {

    private val LINK = Regex("""https?://[\w.-]*(?:douyin|iesdouyin)\.com[\w\-./?=&%#~+]*""")
    private val AWEME = Regex("""(?:/video/|/note/|modal_id=)(\d+)""")
    private const val SHARE_PAGE = "https://www.iesdouyin.com/share/video/"

    private const val UA = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) " +
        "AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 " +
        "Mobile/15E148 Safari/604.1"

    /** 文字里有抖音的链接。 */
    fun looksLikeDouyin(text: String): Boolean = LINK.containsMatchIn(text)

    /** 解析分享文字（阻塞）；链接不对或作品读不到抛 [DouyinParseException]，连不上抛 IOException。 */
    fun parse(text: String): DouyinParseResult {
        val link = LINK.find(text)?.value ?: throw DouyinParseException("没有找到抖音链接，请粘贴完整的分享文字")
        val id = AWEME.find(link)?.groupValues?.get(1) ?: AWEME.find(landedUrl(link))?.groupValues?.get(1)
            ?: throw DouyinParseException("链接里找不到作品，可能已失效")
        val html = getBytes("$SHARE_PAGE$id/")?.toString(Charsets.UTF_8)
            ?: throw java.io.IOException("作品页打不开")
        val loader = jsonAfter(html, "_ROUTER_DATA")?.optJSONObject("loaderData")
        val item = loader?.keys()?.asSequence()
            ?.mapNotNull { loader.optJSONObject(it)?.optJSONObject("videoInfoRes")?.optJSONArray("item_list")?.optJSONObject(0) }
            ?.firstOrNull() ?: throw DouyinParseException("作品已删除或不公开，解析不到")
        val images = item.optJSONArray("images")?.let { a -> (0 until a.length()).mapNotNull { firstUrl(a.optJSONObject(it)) } }.orEmpty()
        val video = item.optJSONObject("video")
        return DouyinParseResult(
            awemeId = id,
            title = item.optString("desc"),
            author = item.optJSONObject("author")?.optString("nickname").orEmpty(),
            kind = if (images.isEmpty()) DouyinParseResult.Kind.VIDEO else DouyinParseResult.Kind.IMAGES,
            // playwm 是带水印的地址，play 是原片
            playUrl = firstUrl(video?.optJSONObject("play_addr"))?.replace("/playwm/", "/play/"),
            coverUrl = firstUrl(video?.optJSONObject("cover")),
            imageUrls = images,
        )
    }

    /** 短链要跳去的地址（不跟过去，作品页随后只取一次）；打不开的链接抛 [DouyinParseException]。 */
    private fun landedUrl(link: String): String {
        val conn = open(link).apply { instanceFollowRedirects = false }
        try {
            if (conn.responseCode >= 400) throw DouyinParseException("链接已失效或作品不存在")
            return conn.getHeaderField("Location") ?: link
        } finally {
            conn.disconnect()
        }
    }

    private fun firstUrl(o: JSONObject?): String? =
        o?.optJSONArray("url_list")?.optString(0)?.takeIf { it.startsWith("http") }

    /** 页面里 [marker] 之后的第一段 JSON 对象；没有或读不出时为 null。 */
    internal fun jsonAfter(html: String, marker: String): JSONObject? {
        val at = html.indexOf(marker).takeIf { it >= 0 } ?: return null
        val start = html.indexOf('{', at).takeIf { it >= 0 } ?: return null
        return runCatching { JSONTokener(html.substring(start)).nextValue() as JSONObject }.getOrNull()
    }

    /** 带手机浏览器头、跟随跳转的连接（还没发出请求）。 */
    fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", UA)
            setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9")
            setRequestProperty("Referer", refererOf(url))
        }

    /** 带手机浏览器头的 GET；非 2xx、出错或超过 [max] 字节都返回 null。 */
    fun getBytes(url: String, max: Int = 8 * 1024 * 1024): ByteArray? {
        var conn: HttpURLConnection? = null
        return try {
            conn = open(url)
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
