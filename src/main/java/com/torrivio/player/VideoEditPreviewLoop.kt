/*
 * Drives the preview in one of two modes chosen by the scrubbing flag. When not scrubbing it seeks
 * to the range start, plays, and polls every 250 ms to loop back when playback nears the range
 * end. When scrubbing it pauses, seeks to the start or end handle, and pulls an exact frame with
 * MediaMetadataRetriever on the IO dispatcher for scrubFrame.
 */
package com.torrivio.player

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.SeekParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.ranges.ClosedFloatingPointRange

internal suspend fun runPreviewLoop(
    activity: VideoEditActivity,
    duration: MutableFloatState,
    scrubbing: MutableState<Boolean>,
    previewEnd: MutableState<Boolean>,
    range: MutableState<ClosedFloatingPointRange<Float>>,
    retriever: MediaMetadataRetriever,
    scrubFrame: MutableState<Bitmap?>,
) {
    val p = activity.player ?: return
    // Uses the player's duration when known, otherwise the duration state; with neither positive,
    // nothing happens.
    val dur = if (p.duration > 0) p.duration else duration.floatValue.toLong()
    if (dur <= 0) return

    if (!scrubbing.value) {
        // 预览片段：始终从滑块左端起播，保持稳播，到右端后自动跳回左端循环
        scrubFrame.value = null
        p.setSeekParameters(SeekParameters.DEFAULT)
        // Range values are fractions, e.g. 0.25 of 8000 ms gives a 2000 ms start.
        val start = (range.value.start * dur).toLong().coerceAtLeast(0L)
        p.seekTo(start); p.play()
        delay(250L)
        while (true) {
            val pd = p.duration
            if (pd > 0) {
                val startMs = (range.value.start * pd).toLong()
                // Keeps the loop at least 500 ms long: start 2000, end fraction giving 2100
                // becomes 2500.
                val endMs = (range.value.endInclusive * pd).toLong().coerceAtLeast(startMs + 500)
                // The 120 ms margin triggers the loop just before the end, since positions are
                // only checked every 250 ms.
                if (p.currentPosition >= endMs - 120) { p.seekTo(startMs); p.play() }
            }
            delay(250L)
        }
    } else {
        // A short pause before seeking; if the coroutine is cancelled here, no seek is made.
        delay(30L)
        val targetF = if (previewEnd.value) range.value.endInclusive else range.value.start
        val targetMs = (targetF * dur).toLong().coerceIn(0L, dur)
        p.pause(); p.setSeekParameters(SeekParameters.CLOSEST_SYNC); p.seekTo(targetMs)
        val frame = withContext(Dispatchers.IO) {
            runCatching {
                // Frame times are in microseconds; a null exact frame falls back to the nearest
                // sync frame, and any exception becomes null, leaving the previous scrubFrame
                // shown.
                retriever.getFrameAtTime(targetMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST)
                    ?: retriever.getFrameAtTime(targetMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            }.getOrNull()
        }
        if (frame != null) scrubFrame.value = frame
    }
}
