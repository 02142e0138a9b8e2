package com.torrivio.player.stubs

import org.json.JSONObject

/**
 * Stands in for the licence server https://license-host.example/sy-license/ (LicenseApi).
 * It knows no maker and grants nothing: hello, status and redeem all answer that the device
 * asking is not active, so the licence gate stays shut for anyone who starts the app.
 */
object LicenseServerStub {
    const val HOST = "license-host.example"

    fun install() {
        StubServer.register(HOST) { ex ->
            val path = ex.requestURI.path
            if (!path.startsWith("/sy-license/")) {
                StubServer.reply(ex, 404, "text/plain", ByteArray(0))
                return@register
            }
            val device = StubServer.query(ex)["device"].orEmpty()
            val body = JSONObject()
                .put("device", device)
                .put("active", false)
                .put("until", 0)
            StubServer.reply(ex, 200, "application/json", body.toString().toByteArray())
        }
    }
}
