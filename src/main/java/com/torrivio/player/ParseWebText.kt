/*
 * Delegates shared-text parsing to WebParser.
 */
package com.torrivio.player

import com.torrivio.player.data.WebParseResult
import com.torrivio.player.data.WebParser

suspend fun parseWebText(text: String): WebParseResult = WebParser.parse(text)
