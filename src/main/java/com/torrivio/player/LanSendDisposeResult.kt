/*
 * Runs when a LAN send effect leaves composition. It calls the stop callback, releases the
 * multicast and Wi‑Fi locks, then clears keep-screen-on.
 */
package com.torrivio.player

import android.net.wifi.WifiManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

private class LanSendDisposeResult(
    private val stop: () -> Unit,
    private val scope: DisposableEffectScope,
    private val context: android.content.Context,
    private val multi: WifiManager.MulticastLock?,
    private val wifi: WifiManager.WifiLock?
) : DisposableEffectResult {
    override fun dispose() {
        stop()
        // Each release is wrapped so that one failure does not skip the later steps, and a null
        // lock is skipped.
        multi?.runCatching { release() }
        wifi?.runCatching { release() }
        keepScreenOn(context, false)
    }
}
