package com.torrivio.player.data

import android.net.Uri
import com.torrivio.player.YoutubeExtractor
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONObject

/**
 * 网页解析。parse 认抖音（交给 DouyinParser）、YouTube（视频页的 ytInitialPlayerResponse）、
 * 直接的媒体文件和普通网页（og:video 或页面里第一个媒体地址）。
 * searchBooks 查 LibriVox 的有声书目录（公版有声书，音频在 archive.org）。
 */
object WebParser {

    /**
     * \w is ASCII-only here, so the link ends at spaces, quotes or CJK text.
     */
    private val LINK = Regex("""https?://[\w\-.:/?=&%#~+@!$,;*']+""")
    /**
     * The lazy match stops at the first media extension; a query string after it is optional.
     */
    private val MEDIA = Regex("""https?://[^\s"'<>]+?\.(?:mp4|webm|mkv|m3u8|mp3|m4a)(?:\?[^\s"'<>]*)?""")

    /** 解析一段带链接的文字（阻塞）；认不出抛 [WebParseException]，抖音链接的错误是 [DouyinParseException]。 */
    fun parse(text: String): WebParseResult {
        val link = LINK.find(text)?.value ?: throw WebParseException("没有找到链接，请粘贴完整的网址")
        if (DouyinParser.looksLikeDouyin(link)) {
            val r = DouyinParser.parse(link)
            val play = r.playUrl ?: throw DouyinParseException("这是图集，请在「抖音」里解析")
            return WebParseResult("dy-" + r.awemeId, r.displayTitle, play, r.coverUrl, "douyin")
        }
        val watch = YoutubeExtractor.normalizeVideoUrl(link)
        if (watch.isNotEmpty()) return youtube(watch)
        val host = Uri.parse(link).host.orEmpty()
        // nameUUIDFromBytes is deterministic, so the same link always gets the same id.
        val id = "web-" + UUID.nameUUIDFromBytes(link.toByteArray())
        // 链接本身就是媒体文件
        if (MEDIA.matches(link)) {
            return WebParseResult(id, Uri.parse(link).lastPathSegment?.substringBeforeLast('.') ?: host, link, null, host)
        }
        val html = page(link)
        // Preference order is og:video:url, then og:video, then the first media URL in the page.
        val play = meta(html, "og:video:url") ?: meta(html, "og:video") ?: MEDIA.find(html)?.value
            ?: throw WebParseException("网页里没有找到视频")
        val title = meta(html, "og:title") ?: Regex("<title>([^<]*)</title>").find(html)?.groupValues?.get(1)?.trim()
        return WebParseResult(id, title?.ifBlank { null } ?: host, play, meta(html, "og:image"), host)
    }

    /** YouTube 视频页：取带音频的渐进流里最高的一路。 */
    private fun youtube(watch: String): WebParseResult {
        val v = watch.substringAfter("v=")
        val player = DouyinParser.jsonAfter(page(watch), "ytInitialPlayerResponse")
            ?: throw WebParseException("YouTube 页面读不出来")
        val formats = player.optJSONObject("streamingData")?.optJSONArray("formats")
        // Only formats with an http url count; the tallest wins, and a missing height counts as 0.
        val best = (0 until (formats?.length() ?: 0)).mapNotNull { formats?.optJSONObject(it) }
            .filter { it.optString("url").startsWith("http") }.maxByOrNull { it.optInt("height") }
            ?: throw WebParseException(
                player.optJSONObject("playabilityStatus")?.optString("reason")?.ifBlank { null } ?: "这个 YouTube 视频没有可下载的地址",
            )
        val details = player.optJSONObject("videoDetails")
        val thumbs = details?.optJSONObject("thumbnail")?.optJSONArray("thumbnails")
        // The last thumbnail is taken; on an empty array index -1 gives null and there is no
        // cover.
        val cover = thumbs?.optJSONObject(thumbs.length() - 1)?.optString("url")?.takeIf { it.startsWith("http") }
        return WebParseResult("yt-$v", details?.optString("title")?.ifBlank { null } ?: "YouTube $v", best.optString("url"), cover, "youtube")
    }

    /**
     * Pages are read up to 4 MB.
     */
    private fun page(url: String): String =
        DouyinParser.getBytes(url, 4 * 1024 * 1024)?.toString(Charsets.UTF_8)
            ?: throw WebParseException("网页打不开，请检查链接")

    /**
     * The tag matches only when property comes before content inside it.
     */
    private fun meta(html: String, property: String): String? =
        Regex("""<meta[^>]+property=["']$property["'][^>]+content=["']([^"']+)["']""").find(html)?.groupValues?.get(1)

    /** 按书名搜有声书（阻塞）；连不上或没有结果都返回空表。 */
    fun searchBooks(q: String): List<BookHit> {
        val url = "https://librivox.org/api/feed/audiobooks?title=" + URLEncoder.encode(q, "UTF-8") +
            "&format=json&extended=1&limit=10"
        val body = DouyinParser.getBytes(url, 2 * 1024 * 1024)?.toString(Charsets.UTF_8) ?: return emptyList()
        // 没有结果时站点回的是 {"error": ...}，没有 books。
        val books = runCatching { JSONObject(body).optJSONArray("books") }.getOrNull() ?: return emptyList()
        val out = mutableListOf<BookHit>()
        for (i in 0 until books.length()) {
            val o = books.optJSONObject(i) ?: continue
            val title = o.optString("title").trim()
            // 点一本下载它的第一段音频
            val audio = o.optJSONArray("sections")?.optJSONObject(0)?.optString("listen_url").orEmpty()
            // A book without a title or an http audio URL is skipped.
            if (title.isBlank() || !audio.startsWith("http")) continue
            val authors = o.optJSONArray("authors")
            val author = (0 until (authors?.length() ?: 0)).mapNotNull { authors?.optJSONObject(it) }
                .joinToString("、") { "${it.optString("first_name")} ${it.optString("last_name")}".trim() }
            out.add(BookHit(
                id = "librivox-" + o.optString("id"),
                title = title.take(80),
                author = author.take(40),
                durationMs = o.optLong("totaltimesecs") * 1000L,
                coverUrl = o.optString("coverart_jpg").takeIf { it.startsWith("http") },
                audioUrl = audio,
            ))
        }
        return out
    }
}
