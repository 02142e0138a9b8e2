package com.torrivio.player.data

/** "yt-<视频 id>" 条目的 YouTube 页面地址；别的 id 没有，返回 null。 */
fun youtubeSourceUrl(id: String): String? {
    if (!id.startsWith("yt-")) return null
    // "yt-" with a blank id gives null rather than a watch URL with an empty v.
    val v = id.removePrefix("yt-").takeIf { it.isNotBlank() } ?: return null
    return "https://www.youtube.com/watch?v=$v"
}
