package com.torrivio.player.data

/**
 * A Douyin link that can't be parsed; the message is shown to the user as it is.
 */
class DouyinParseException(message: String) : Exception(message)
