/*
 * Exception type that carries only a message and no cause.
 */
package com.torrivio.player.data

class WebParseException(message: String) : Exception(message)
