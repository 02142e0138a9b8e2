package com.torrivio.player.data

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * 开通服务器。都是阻塞调用，在 IO 线程里用；连不上返回 null。
 * 回复：{"active":true|false,"until":毫秒,"lifetime":true|false,"code":"..."}
 */
object LicenseApi {

    private const val BASE = "https://license-host.example/sy-license/"

    /** 报到：让开发者后台看到这台设备，顺带带回当前状态。 */
    fun hello(device: String): JSONObject? = get("hello?device=" + enc(device))

    fun status(device: String): JSONObject? = get("status?device=" + enc(device))

    /** 上报一次验证码兑换，结果不用。 */
    fun redeem(device: String, code: String) {
        get("redeem?device=" + enc(device) + "&code=" + enc(code.filter { it.isDigit() }))
    }

    /** 把服务器下发的开通写进设置；返回现在是否已开通。没下发（null 或未开通）时本地状态不动。 */
    fun merge(settings: SettingsStore, r: JSONObject?): Boolean {
        if (r != null && r.optBoolean("active")) {
            settings.licenseUntil = if (r.optBoolean("lifetime")) Long.MAX_VALUE else r.optLong("until")
            r.optString("code").takeIf { it.isNotBlank() }?.let { settings.licenseCode = it }
        }
        return License.isActive(settings)
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    private fun get(path: String): JSONObject? = runCatching {
        val c = URL(BASE + path).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 8_000
            c.readTimeout = 10_000
            c.setRequestProperty("User-Agent", "TorriVio-License/1")
            c.setRequestProperty("Accept", "application/json")
            if (c.responseCode != 200) return@runCatching null
            JSONObject(c.inputStream.bufferedReader().use { it.readText() })
        } finally {
            c.disconnect()
        }
    }.getOrNull()
}
