package com.torrivio.player

import com.torrivio.player.data.SongHit
import com.torrivio.player.data.SongMatcher

/** 歌曲搜索框的结果：走 SongMatcher 的在线曲库（阻塞，调用方在 IO 上）。 */
fun searchSongHits(q: String): List<SongHit> = SongMatcher.searchHits(q)
