/*
 * Runs the WebParser book search on the IO dispatcher and returns its hits to the calling
 * coroutine.
 */
package com.torrivio.player

import com.torrivio.player.data.BookHit
import com.torrivio.player.data.WebParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun searchBooks(q: String): List<BookHit> = withContext(Dispatchers.IO) { WebParser.searchBooks(q) }
