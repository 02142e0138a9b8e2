package com.torrivio.player

import com.torrivio.player.data.MediaType

/** 某个页签能导入的类型：视频 / 图片页一次可选视频和图片，软件会自动分开；其余只收本类型。 */
fun allowedTypes(tab: MediaType): Set<MediaType> = when (tab) {
    // Video and image tabs accept both types at once; every other tab accepts only its own type.
    MediaType.VIDEO, MediaType.IMAGE -> setOf(MediaType.VIDEO, MediaType.IMAGE)
    else -> setOf(tab)
}
