package com.torrivio.player.data

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * PIN 只存加盐的 SHA-256：「盐:摘要」，都是十六进制。
 */
object AuthHelper {

    fun hashPin(pin: String): String {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }.toHex()
        return "$salt:${digest(salt, pin)}"
    }

    /** 空的 hash 表示没设密码，什么都不匹配。 */
    fun matches(pin: String, hash: String): Boolean {
        if (hash.isBlank()) return false
        val salt = hash.substringBefore(':', "")
        val want = hash.substringAfter(':', "")
        return MessageDigest.isEqual(digest(salt, pin).toByteArray(), want.toByteArray())
    }

    private fun digest(salt: String, pin: String): String =
        MessageDigest.getInstance("SHA-256").digest("$salt$pin".toByteArray()).toHex()

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
