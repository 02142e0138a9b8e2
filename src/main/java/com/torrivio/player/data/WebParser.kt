package com.torrivio.player.data

import java.net.URLEncoder
import org.json.JSONObject

/**
 * 网页解析。searchBooks 查 LibriVox 的有声书目录（公版有声书，音频在 archive.org）。
 */
object WebParser {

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
