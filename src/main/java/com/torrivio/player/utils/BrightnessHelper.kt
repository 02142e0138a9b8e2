/*
 * Reads and changes the brightness override of one activity's window, clamped to 0.01–1.0 so the
 * window never goes fully dark; adjust builds a relative change on top of get and set.
 */
package com.torrivio.player.utils

import android.app.Activity

/**
 * 窗口亮度（仅作用于本应用窗口）。
 */
object BrightnessHelper {

    /** 设置当前窗口亮度，范围 0.01 ~ 1.0 */
    fun setBrightness(activity: Activity, value: Float) {
        val v = value.coerceIn(0.01f, 1.0f)
        val attrs = activity.window.attributes
        attrs.screenBrightness = v
        // The attributes object must be assigned back for the window to apply the new brightness.
        activity.window.attributes = attrs
    }

    /** 获取当前窗口亮度，若未设置则返回 0.5 */
    fun getBrightness(activity: Activity): Float {
        val b = activity.window.attributes.screenBrightness
        // A negative value means no override is set, so 0.5 is reported instead.
        return if (b < 0f) 0.5f else b
    }

    /** 在当前窗口亮度基础上调整 delta，范围 0.01 ~ 1.0 */
    fun adjust(activity: Activity, delta: Float): Float {
        val v = (getBrightness(activity) + delta).coerceIn(0.01f, 1.0f)
        setBrightness(activity, v)
        return v
    }
}
