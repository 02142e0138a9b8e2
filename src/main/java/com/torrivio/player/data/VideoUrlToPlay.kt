package com.torrivio.player.data

/**
 * 本地没有文件的抖音 / 解析条目，重新下载时交给 importFromUrl 的地址：
 * 抖音（"dy-<作品 id>" 或纯数字 id）是作品分享页，YouTube 是视频页；认不出时为空串。
 */
fun videoUrlToPlay(id: String): String {
    youtubeSourceUrl(id)?.let { return it }
    // A bare numeric id passes unchanged; "dy-" alone leaves an empty string and yields "".
    val aweme = id.removePrefix("dy-")
    return if (aweme.isNotEmpty() && aweme.all { it.isDigit() }) "https://www.iesdouyin.com/share/video/$aweme/" else ""
}
