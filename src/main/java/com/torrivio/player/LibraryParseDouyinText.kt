/*
 * Hands the given text straight to DouyinParser and returns its result.
 */
package com.torrivio.player

import com.torrivio.player.data.DouyinParseResult
import com.torrivio.player.data.DouyinParser

suspend fun libraryParseDouyinText(text: String): DouyinParseResult = DouyinParser.parse(text)
