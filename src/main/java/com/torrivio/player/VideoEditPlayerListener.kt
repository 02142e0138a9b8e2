/*
 * Copies ExoPlayer events into the edit screen's Compose state: duration, video size, playing flag
 * and an error message. When the video size becomes known, a named crop preset is applied again so
 * the crop box fits the real frame.
 */
package com.torrivio.player

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer

class VideoEditPlayerListener(
    private val player: ExoPlayer,
    private val duration: MutableFloatState,
    private val videoW: MutableIntState,
    private val videoH: MutableIntState,
    private val cropKey: MutableState<String>,
    private val cropL: MutableFloatState, private val cropT: MutableFloatState,
    private val cropR: MutableFloatState, private val cropB: MutableFloatState,
    private val playing: MutableState<Boolean>,
    private val status: MutableState<String>,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        // Duration is copied only once known; the unknown value is negative and is skipped.
        // Playback is left as the screen set it, so a paused scrub preview holds its frame.
        if (player.duration > 0) duration.floatValue = player.duration.toFloat()
    }
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Zero sizes are ignored so the crop stays unchanged until real dimensions arrive.
        if (videoSize.width > 0 && videoSize.height > 0) {
            videoW.intValue = videoSize.width; videoH.intValue = videoSize.height
            // The two excluded keys are skipped; any other key is recomputed by applyPreset with
            // the new width and height.
            if (cropKey.value != "原比例" && cropKey.value != "自由")
                applyPreset(cropKey, cropL, cropT, cropR, cropB, videoW, videoH, cropKey.value)
        }
    }
    override fun onIsPlayingChanged(isPlaying: Boolean) { playing.value = isPlaying }
    override fun onPlayerError(error: PlaybackException) {
        // Falls back to the unknown-error text when the exception carries no message.
        status.value = "无法播放：${error.message ?: "未知错误"}"
    }
}
