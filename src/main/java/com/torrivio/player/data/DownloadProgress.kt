/*
 * Records bytes done and total per download path, and sums them over any key prefix to give the
 * progress of a group such as a season. A separate set of cancel prefixes lets download code call
 * check on a path and abort with IOException. Entries stay until clear removes them.
 */
package com.torrivio.player.data

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * 视频下载进度。按 path 记录已写字节与总字节，
 * 读取时用前缀聚合得到总进度；另维护按前缀匹配的取消标志。
 */
object DownloadProgress {
    /**
     * Each value holds bytes done at index 0 and total bytes at index 1.
     */
    private val bytes: MutableMap<String, LongArray> = ConcurrentHashMap()

    // 取消标志表：前缀模式与 update/of 一致——cancel("cat/Season 01")
    // 同时命中 "cat/Season 01#1" "cat/Season 01#2" 等条目。
    private val cancelled: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun update(path: String, done: Long, total: Long) {
        // The array is replaced rather than mutated, so a reader never sees done and total from
        // different updates.
        bytes[path] = longArrayOf(done, total)
    }

    fun clear(path: String) {
        bytes.remove(path)
    }
    /** (totalDone, totalBytes) —— 前缀聚合后总进度；totalBytes=0 表示尚不清楚大小。 */
    fun of(prefix: String): Pair<Long, Long> {
        var done = 0L
        var totalBytes = 0L
        var unknown = false
        for ((p, v) in bytes) if (p.startsWith(prefix)) {
            done += v[0]
            // One entry with a total of 0 or less makes the reported total 0. For example, entries
            // (50,100) and (20,0) give (70,0), meaning the size is unknown.
            if (v[1] > 0L) totalBytes += v[1] else unknown = true
        }
        return Pair(done, if (unknown) 0L else totalBytes)
    }

    /** 标记 path 前缀下的所有条目为已取消。前缀示例："cat/Season 01" 同时命中 "cat/Season 01#1"、"cat/Season 01#2"。 */
    fun cancel(prefix: String) { cancelled.add(prefix) }
    /** 从取消集合中移除这个前缀（仅精确匹配的那一项）。 */
    fun uncancel(prefix: String) { cancelled.remove(prefix) }
    /**
     * Matching is by prefix, so uncancel must get the exact string that was passed to cancel.
     */
    fun isCancelled(path: String) = cancelled.isNotEmpty() && cancelled.any { path.startsWith(it) }

    /** path 命中任一取消前缀时抛 IOException("cancelled")。 */
    @Throws(IOException::class)
    fun check(path: String) { if (cancelled.isNotEmpty() && isCancelled(path)) throw IOException("cancelled") }
}
