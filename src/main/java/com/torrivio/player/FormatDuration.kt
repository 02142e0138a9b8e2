package com.torrivio.player

/**
 * 毫秒转成 "m:ss"，满一小时为 "h:mm:ss"；负数按 0 处理。
 */
fun formatDuration(ms: Long): String {
    val total = ms.coerceAtLeast(0L) / 1000
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    // For example, 3725000 ms gives 1:02:05 and 65000 ms gives 1:05.
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
