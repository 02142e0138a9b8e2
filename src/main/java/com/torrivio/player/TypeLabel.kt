package com.torrivio.player

import com.torrivio.player.data.MediaType

/** 标签页、类型选择里显示的类型名。 */
fun typeLabel(t: MediaType): String = when (t) {
    MediaType.VIDEO -> "视频"
    MediaType.IMAGE -> "图片"
    MediaType.MUSIC -> "音乐"
    MediaType.NOVEL -> "小说"
    MediaType.DOUYIN -> "抖音"
    MediaType.PARSE -> "解析"
}
