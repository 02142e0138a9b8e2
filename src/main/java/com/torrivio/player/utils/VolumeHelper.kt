package com.torrivio.player.utils

import android.content.Context
import android.media.AudioManager
import kotlin.math.roundToInt

/**
 * 媒体音量（STREAM_MUSIC），以 0 ~ 1 的比例读写。
 */
object VolumeHelper {

    /** 当前媒体音量占最大音量的比例，范围 0 ~ 1 */
    fun getRatio(context: Context): Float {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // A zero maximum would divide by zero, so it reads as silent.
        if (max <= 0) return 0f
        // The ratio is clamped to 0 ~ 1, so a reading above the maximum still returns 1.
        return (am.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max).coerceIn(0f, 1f)
    }

    /** 按比例设置媒体音量，四舍五入到最近的一档，不弹系统音量条 */
    fun setRatio(context: Context, ratio: Float) {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // With max 15, ratio 0.5 gives 7.5, which rounds to step 8. Flags 0 shows no UI, and a
        // zero max always sets 0.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, (ratio.coerceIn(0f, 1f) * max).roundToInt(), 0)
    }
}
