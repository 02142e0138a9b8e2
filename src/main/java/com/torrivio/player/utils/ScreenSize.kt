/*
 * Returns the full display size in pixels, from maximum window metrics on API 30+ and real display
 * metrics before that, then raises each side to a minimum and rounds it down to an even value.
 */
package com.torrivio.player.utils

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager

/**
 * 全屏（含状态栏、导航栏、刘海）尺寸。
 */
fun Context.fullScreenSize(): Pair<Int, Int> {
    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val (w, h) = if (Build.VERSION.SDK_INT >= 30) {
        wm.maximumWindowMetrics.bounds.let { Pair(it.width(), it.height()) }
    } else {
        val metrics = DisplayMetrics()
        wm.defaultDisplay.getRealMetrics(metrics)
        Pair(metrics.widthPixels, metrics.heightPixels)
    }
    // 不低于 720x1280，偶数
    val ww = (w.coerceAtLeast(720) / 2) * 2
    val hh = (h.coerceAtLeast(1280) / 2) * 2
    return Pair(ww, hh)
}
