package com.torrivio.player.data

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.math.BigInteger
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 会员状态，记在主空间的 SettingsStore：licenseUntil（毫秒，0=从没开通，Long.MAX_VALUE=永久）
 * 和 licenseCode。开通只有两条路：服务器下发（LicenseApi.merge），或开发者签发的验证码（verify）。
 */
object License {

    private const val DAY_MS = 24L * 60 * 60 * 1000

    /** 本机设备码：由 ANDROID_ID 算出的 12 位数字，同一安装不变。 */
    @SuppressLint("HardwareIds")
    fun deviceCode(context: Context): String {
        val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        val sha = MessageDigest.getInstance("SHA-256").digest("${context.packageName}:$id".toByteArray())
        return BigInteger(1, sha).mod(BigInteger.TEN.pow(12)).toString().padStart(12, '0')
    }

    /** 只留数字，四位一组用空格隔开。 */
    fun format(code: String): String =
        code.filter { it.isDigit() }.chunked(4).joinToString(" ")

    /** 发给开发者的申请内容。 */
    fun requestText(device: String): String =
        "申请开通「私影」\n设备码：${format(device)}\n开通后手机会自己解开。"

    fun isLifetime(settings: SettingsStore): Boolean = settings.licenseUntil == Long.MAX_VALUE

    fun isActive(settings: SettingsStore): Boolean =
        isLifetime(settings) || settings.licenseUntil > System.currentTimeMillis()

    fun ensureAndActive(settings: SettingsStore): Boolean = isActive(settings)

    /** 设置里的会员状态行。 */
    fun statusText(settings: SettingsStore): String = when {
        isLifetime(settings) -> "永久会员"
        isActive(settings) -> "会员有效期至 " +
            SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(settings.licenseUntil))
        settings.licenseUntil > 0 -> "会员已到期"
        else -> "未开通"
    }

    /**
     * 验证码须由开发者用自己的密钥签发、绑定本机设备码，通过时返回天数。
     * 本工程不带这把密钥，所以任何验证码都不通过（null）。
     */
    @Suppress("UNUSED_PARAMETER")
    fun verify(code: String, device: String): Int? = null

    /** 记账：从现在或尚未到期的日子起，顺延 days 天。 */
    fun apply(settings: SettingsStore, days: Int, code: String) {
        val from = maxOf(settings.licenseUntil, System.currentTimeMillis())
        settings.licenseUntil = from + days * DAY_MS
        settings.licenseCode = code
    }
}
