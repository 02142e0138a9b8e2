/*
 * Runs when a LAN receive effect leaves composition. It stops the session, releases the Wi‑Fi lock
 * and lets the screen turn off again.
 */
package com.torrivio.player

import android.net.wifi.WifiManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

private class LanReceiveDisposeResult(
    private val session: com.torrivio.player.data.LanReceiveSession,
    private val scope: DisposableEffectScope,
    private val context: android.content.Context,
    private val lock: WifiManager.WifiLock?
) : DisposableEffectResult {
    override fun dispose() {
        session.stop()
        // runCatching keeps a failing release from skipping the screen-on reset below.
        lock?.runCatching { release() }
        keepScreenOn(context, false)
    }
}
