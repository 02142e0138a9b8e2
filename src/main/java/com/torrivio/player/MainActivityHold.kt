package com.torrivio.player

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput

// Adds to modifier a gesture that calls onHeld once a press has been held for ms (hidden entries).
fun holdMs(modifier: Modifier, ms: Long, onHeld: () -> Unit): Modifier =
    modifier.pointerInput(ms, onHeld) { awaitEachGesture { holdFor(ms, onHeld) } }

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
