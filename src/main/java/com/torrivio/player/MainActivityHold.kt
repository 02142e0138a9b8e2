package com.torrivio.player

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Calls onHeld once the pointer has stayed down for ms, then waits for release.
private suspend fun AwaitPointerEventScope.holdFor(ms: Long, onHeld: () -> Unit) {
    awaitFirstDown(requireUnconsumed = false)
    val held = withTimeoutOrNull(ms) {
        waitForUpOrCancellation()
        false
    }
    // Null means the timeout elapsed before release or cancel. A quick release yields false and
    // skips onHeld.
    if (held == null) {
        onHeld()
        waitForUpOrCancellation()
    }
}
