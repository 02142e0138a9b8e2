package com.torrivio.player.data

/** YouTube 纯音频流解析结果：地址、长度、UA，以及是否为 MP4 容器。 */
data class YtAudio(val url: String, val length: Long, val ua: String, val mp4: Boolean)
