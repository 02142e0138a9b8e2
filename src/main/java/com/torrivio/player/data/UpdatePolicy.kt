/*
 * Stateless decisions for self-update, covering whether to prompt, whether manifest fields are
 * acceptable, and resolving the APK link against the manifest URL. It also handles naming
 * downloaded files, spotting stale ones, and throttling background checks. Callers pass in version
 * codes and millisecond timestamps.
 */
package com.torrivio.player.data

import java.net.URI
import kotlin.text.Regex

/**
 * 自更新的纯逻辑内核：提示决策、清单校验、下载地址解析、落盘文件名与检查节流。
 * 无 Android 依赖，JVM 可验。
 */
object UpdatePolicy {
    /**
     * 200 MiB, i.e. 209,715,200 bytes, is the inclusive upper bound for a manifest size.
     */
    const val MAX_APK: Long = 200L * 1024 * 1024
    const val CHECK_EVERY_MS: Long = 6L * 3600 * 1000   // 后台节流：6h
    const val RETRY_FAILED_MS: Long = 30L * 60 * 1000   // 失败短重试：30min
    const val LATER_MS: Long = 24L * 3600 * 1000        // “稍后” 搁置 24h 再提示

    /** 提示决策：有新版本时，手动检查 / 强制更新(低于 minCode) / 未搁置该版本 / 搁置已过期 均提示。
     *  时钟回拨防护：`now < laterAt` 视为搁置无效，照常提示。 */
    fun shouldPrompt(code: Long, installed: Long, minCode: Long,
                     laterCode: Long, laterAt: Long, now: Long, manual: Boolean): Boolean {
        if (!isNewer(code, installed)) return false
        // Example: code=12, installed=10, laterCode=12 and now one ms short of laterAt+LATER_MS
        // gives false unless the check is manual or minCode > 10.
        return manual || isMandatory(minCode, installed) ||
            laterCode != code || laterAt <= 0 || now < laterAt || now - laterAt >= LATER_MS
    }

    /** 强制门：已装版本低于 minCode 时旁路“稍后”。 */
    fun isMandatory(minCode: Long, installed: Long): Boolean = minCode > installed

    /** fail-closed：versionCode 非正、大小越界、sha256 非 64 位小写十六进制或 minCode 越界直接拒。 */
    fun manifestOk(code: Long, size: Long, sha256: String, minCode: Long): Boolean {
        // A size of zero or less, or above MAX_APK, is rejected.
        if (code <= 0 || size !in 1..MAX_APK) return false
        // Uppercase hex digits fail this pattern.
        if (!sha256.matches(Regex("[0-9a-f]{64}"))) return false
        // minCode must lie in 0..code, so a forced floor never exceeds the offered version.
        return minCode in 0..code
    }

    fun isNewer(serverCode: Long, installed: Long): Boolean = serverCode > installed

    /** 把清单里的 ref(相对或绝对) 按清单 URL 解析为绝对 URL：结果须为 https、与清单同 host 同端口，
     *  且不带 userinfo/query/fragment，否则返回 null。 */
    fun resolveApkUrl(manifestUrl: String, ref: String): String? {
        return try {
            if (ref.isBlank()) return null
            val base = URI(manifestUrl)
            val resolved = base.resolve(ref.trim())
            // A relative ref inherits the manifest's scheme, so an http manifest is always
            // rejected; a null scheme also compares false.
            if (!resolved.scheme.equals("https", true)) return null
            val rh = resolved.host ?: return null
            val bh = base.host ?: return null
            if (rh.isEmpty() || !rh.equals(bh, true)) return null
            // Ports are compared as parsed, with -1 for none, so an explicit :443 against an
            // implicit port is rejected.
            if (resolved.port != base.port) return null
            if (resolved.rawUserInfo != null || resolved.rawQuery != null || resolved.rawFragment != null) return null
            resolved.toString()
        } catch (_: Exception) { null }
    }

    /** 自更新 APK 落盘文件名：成品 `torrivio-<code>.apk`、分片 `torrivio-<code>.apk.part`。 */
    fun apkName(code: Long): String = "torrivio-$code.apk"
    fun partName(code: Long): String = "torrivio-$code.apk.part"
    /**
     * Capping the code at 12 digits keeps toLongOrNull within Long range.
     */
    private val APK_FILE = Regex("torrivio-(\\d{1,12})\\.apk(\\.part)?")

    /** 某文件名是否陈旧可清：不符合 `torrivio-<code>.apk[.part]` 格式的，或 code ≤ 已装版本的，均为真。 */
    fun isStaleFile(name: String, installed: Long): Boolean {
        val m = APK_FILE.matchEntire(name) ?: return true
        val code = m.groupValues[1].toLongOrNull() ?: return true
        // With installed=15, "torrivio-15.apk.part" and "notes.txt" are stale, while
        // "torrivio-16.apk" is kept.
        return code <= installed
    }

    /** 后台检查节流判定：上次成功未满 [CHECK_EVERY_MS] 或上次失败未满 [RETRY_FAILED_MS] 时跳过(false)；
     *  now 早于记录时刻（时钟回拨）视为到期。 */
    fun dueForCheck(now: Long, lastOkAt: Long, lastFailAt: Long): Boolean {
        // Zero means never recorded; e.g. a success 5 h ago skips the check, while a timestamp
        // later than now falls through as due.
        if (lastOkAt > 0 && now >= lastOkAt && now - lastOkAt < CHECK_EVERY_MS) return false
        if (lastFailAt > 0 && now >= lastFailAt && now - lastFailAt < RETRY_FAILED_MS) return false
        return true
    }
}
