/*
 * Runs searchSongHits on the IO dispatcher and returns its hits.
 */
package com.torrivio.player

import com.torrivio.player.data.SongHit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun searchSongs(q: String): List<SongHit> = withContext(Dispatchers.IO) { searchSongHits(q) }
