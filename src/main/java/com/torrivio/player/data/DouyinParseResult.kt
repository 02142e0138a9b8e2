/*
 * Holds one parsed post: kind says whether playUrl or imageUrls carries the media, and
 * displayTitle trims author and title, drops the blank ones and joins the rest with " · ". For
 * example, author " " with title "Hi" yields "Hi", and if both are blank it falls back to the
 * default name.
 */
package com.torrivio.player.data

/**
 * 解析结果:视频为 [Kind.VIDEO] + [playUrl];
 * 图文为 [Kind.IMAGES] + 各张图的 [imageUrls]。
 */
data class DouyinParseResult(
    val awemeId: String,
    val title: String,
    val author: String,
    val kind: Kind,
    val playUrl: String?,
    val coverUrl: String?,
    val imageUrls: List<String>,
) {
    enum class Kind { VIDEO, IMAGES }

    /** 作者 · 标题,两者都为空时用默认名。 */
    val displayTitle: String
        get() = listOf(author, title).map { it.trim() }.filter { it.isNotEmpty() }
            .joinToString(" · ").ifBlank { "抖音视频" }
}
