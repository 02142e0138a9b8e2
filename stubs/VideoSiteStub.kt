package com.torrivio.player.stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Stands in for the video sites the link parsers read. Douyin: the share-link host
 * (https://v.douyin.com/<code>/ redirects to the item page), the item page
 * (https://www.iesdouyin.com/share/video/<id>/, the item in window._ROUTER_DATA), the video host
 * (aweme.snssdk.com: only the unwatermarked /aweme/v1/play/ address is served, not /playwm/) and
 * the image host (p3-sign.douyinpic.com). YouTube-like: the watch page
 * (https://www.youtube.com/watch?v=<id>, ytInitialPlayerResponse with one progressive format), its
 * stream host and thumbnail host.
 * Pages are built from the folder the test or the start gives, next to the media files:
 * douyin.tsv (share code, item id, author, title, files comma-separated: a video's .mp4 and cover,
 * or an image set's .jpg files) and youtube.tsv (video id, title, author, .mp4 file, cover file).
 */
object VideoSiteStub {
    fun install(dir: File) {
        StubServer.register("v.douyin.com") { ex ->
            val row = rows(dir, "douyin.tsv").firstOrNull { it[0] == ex.requestURI.path.trim('/') }
            if (row == null) missing(ex) else {
                ex.responseHeaders.set("Location", "https://www.iesdouyin.com/share/video/${row[1]}/?from=share")
                ex.sendResponseHeaders(302, -1)
            }
        }
        StubServer.register("www.iesdouyin.com") { ex ->
            val row = rows(dir, "douyin.tsv").firstOrNull { ex.requestURI.path == "/share/video/${it[1]}/" }
                ?: return@register missing(ex)
            val files = row[4].split(',')
            val item = JSONObject().put("aweme_id", row[1]).put("desc", row[3]).put("author", JSONObject().put("nickname", row[2]))
            if (files[0].endsWith(".mp4")) {
                item.put("video", JSONObject()
                    .put("play_addr", urls("https://aweme.snssdk.com/aweme/v1/playwm/?video_id=${files[0]}"))
                    .put("cover", urls("https://p3-sign.douyinpic.com/${files[1]}")))
            } else {
                item.put("images", JSONArray(files.map { urls("https://p3-sign.douyinpic.com/$it") }))
            }
            val data = JSONObject().put("loaderData", JSONObject().put("video_(id)/page",
                JSONObject().put("videoInfoRes", JSONObject().put("item_list", JSONArray().put(item)))))
            html(ex, "<html><body><script>window._ROUTER_DATA = $data</script></body></html>")
        }
        StubServer.register("aweme.snssdk.com") { ex ->
            if (ex.requestURI.path != "/aweme/v1/play/") missing(ex) else file(ex, dir, StubServer.query(ex)["video_id"].orEmpty())
        }
        StubServer.register("www.youtube.com") { ex ->
            val v = StubServer.query(ex)["v"]
            val row = rows(dir, "youtube.tsv").firstOrNull { ex.requestURI.path == "/watch" && it[0] == v }
                ?: return@register missing(ex)
            val player = JSONObject()
                .put("playabilityStatus", JSONObject().put("status", "OK"))
                .put("videoDetails", JSONObject().put("videoId", v).put("title", row[1]).put("author", row[2])
                    .put("thumbnail", JSONObject().put("thumbnails", JSONArray().put(JSONObject().put("url", "https://i.ytimg.com/vi/$v/${row[4]}")))))
                .put("streamingData", JSONObject().put("formats", JSONArray().put(JSONObject()
                    .put("itag", 18).put("height", 360).put("mimeType", "video/mp4")
                    .put("url", "https://rr1---sn-stub.googlevideo.com/videoplayback?id=${row[3]}"))))
            html(ex, "<html><body><script>var ytInitialPlayerResponse = $player;var meta = {};</script></body></html>")
        }
        StubServer.register("rr1---sn-stub.googlevideo.com") { ex -> file(ex, dir, StubServer.query(ex)["id"].orEmpty()) }
        for (host in listOf("p3-sign.douyinpic.com", "i.ytimg.com")) {
            StubServer.register(host) { ex -> file(ex, dir, ex.requestURI.path.substringAfterLast('/')) }
        }
    }

    private fun rows(dir: File, list: String): List<List<String>> =
        File(dir, list).takeIf { it.isFile }?.readLines().orEmpty().filter { it.isNotBlank() }.map { it.split('\t') }

    private fun urls(url: String) = JSONObject().put("url_list", JSONArray().put(url))

    private fun missing(ex: HttpExchange) = StubServer.reply(ex, 404, "text/plain", ByteArray(0))

    private fun html(ex: HttpExchange, page: String) = StubServer.reply(ex, 200, "text/html; charset=utf-8", page.toByteArray())

    private fun file(ex: HttpExchange, dir: File, name: String) {
        val f = File(dir, name)
        if (!f.isFile || f.parentFile != dir) missing(ex)
        else StubServer.reply(ex, 200, if (f.name.endsWith(".jpg")) "image/jpeg" else "video/mp4", f.readBytes())
    }
}
