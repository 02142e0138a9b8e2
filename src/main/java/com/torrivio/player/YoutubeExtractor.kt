package com.torrivio.player

/**
 * YouTube 链接整理：各种写法（youtu.be、watch?v=、shorts、embed、live、m. / music.）统一成
 * https://www.youtube.com/watch?v=<id>；认不出视频 id 时返回空串（表示无法播放）。
 */
object YoutubeExtractor {

    private val patterns = listOf(
        Regex("""youtu\.be/([A-Za-z0-9_-]{11})"""),
        Regex("""youtube\.com/(?:shorts|embed|live|v)/([A-Za-z0-9_-]{11})"""),
        Regex("""youtube\.com/watch\?(?:[^#]*&)?v=([A-Za-z0-9_-]{11})"""),
    )

    fun normalizeVideoUrl(url: String): String {
        val id = patterns.firstNotNullOfOrNull { it.find(url.trim())?.groupValues?.get(1) } ?: return ""
        return "https://www.youtube.com/watch?v=$id"
    }
}
