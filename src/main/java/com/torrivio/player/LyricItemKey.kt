/*
 * Computes each item's key by passing the index and its lyric line to the supplied key function.
 */
package com.torrivio.player

import com.torrivio.player.data.LyricLine

/** 歌词项键：由下标和对应歌词行计算 */
internal class LyricItemKey(
    private val key: (Int, LyricLine) -> Any,
    private val items: List<LyricLine>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
