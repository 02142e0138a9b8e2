/*
 * Returns null as the content type for every lyric index, so all items share one type.
 */
package com.torrivio.player

import com.torrivio.player.data.LyricLine

/** 歌词项类型：始终为 null */
internal class LyricItemContentType(
    private val items: List<LyricLine>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index] // 越界时仍抛出异常
        return null
    }
}
