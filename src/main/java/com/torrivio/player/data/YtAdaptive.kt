package com.torrivio.player.data

/** YouTube 自适应流解析结果：视频纯流 + 音频纯流（各带长度），另含渐进流高度与客户端 UA。 */
data class YtAdaptive(
    val videoUrl: String, val videoLength: Long, val height: Int,
    val audioUrl: String, val audioLength: Long,
    val progressiveHeight: Int, val clientUa: String,
)
