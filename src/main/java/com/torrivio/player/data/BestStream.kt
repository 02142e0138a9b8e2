/*
 * Decides which video codecs this device can decode and which it can write into an MP4, downloads
 * a media URL to a file in byte ranges, and muxes one video track and one audio track into an MP4
 * without re-encoding. codecMime maps a codecs string to a MIME, which canDecode and canMuxToMp4
 * then check. downloadRanged writes each range through copyGet into one FileOutputStream and
 * reports progress under the output path as key. mux reads both files with MediaExtractor and
 * interleaves their samples by timestamp.
 */
package com.torrivio.player.data

import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import java.io.File
import java.io.FileOutputStream

/**
 * 画质相关工具：解码 / 封装能力判断、分段下载、视频轨与音频轨的无损合流。
 */
object BestStream {

    /** 把 codecs 串归成视频 MIME；不认识的返回 null。 */
    fun codecMime(codecs: String): String? {
        // Matching uses substrings in a fixed order, so the first family that matches wins:
        // "avc1.640028" gives AVC, and a string holding both "avc1" and "hev1" is still reported
        // as AVC.
        val c = codecs.lowercase()
        return when {
            listOf("avc1", "avc3", "h264").any { c.contains(it) } -> MediaFormat.MIMETYPE_VIDEO_AVC
            listOf("hev1", "hvc1", "h265", "hevc").any { c.contains(it) } -> MediaFormat.MIMETYPE_VIDEO_HEVC
            listOf("av01", "av1").any { c.contains(it) } -> MediaFormat.MIMETYPE_VIDEO_AV1
            listOf("vp09", "vp9").any { c.contains(it) } -> MediaFormat.MIMETYPE_VIDEO_VP9
            else -> null
        }
    }

    /** 本机是否有解码器能解该 mime 的 width×height（宽或高 <=0 时不校尺寸）。
     *  结果按 mime@WxH 缓存：缓存键必须带尺寸，否则同一 mime 的不同分辨率会共用一次探测结果。 */
    fun canDecode(mime: String, width: Int = 0, height: Int = 0): Boolean {
        // AVC 在 1920 以内直接视为可解，不做探测。
        if (mime == MediaFormat.MIMETYPE_VIDEO_AVC && width <= 1920 && height <= 1920) return true
        // The cache key includes the size, so "video/hevc@3840x2160" and "video/hevc@0x0" are
        // probed and stored separately.
        val key = "$mime@${width}x$height"
        // The cache is checked under the lock, but the probe runs outside it, so two threads can
        // probe the same key at once and both store the same kind of result.
        synchronized(decodeCache) { decodeCache[key]?.let { return it } }
        val ok = try {
            // Only non-encoder codecs that list the MIME case-insensitively and also pass sizeOk
            // count as decoders.
            val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            list.codecInfos.any { ci ->
                !ci.isEncoder && ci.supportedTypes.any { it.equals(mime, true) } &&
                    sizeOk(ci, mime, width, height)
            }
        } catch (_: Throwable) { mime == MediaFormat.MIMETYPE_VIDEO_AVC }
        synchronized(decodeCache) { decodeCache[key] = ok }
        return ok
    }
    private val decodeCache = HashMap<String, Boolean>()

    /** 按 videoCapabilities 校 w×h（或转置后的 h×w）能否解码（w 或 h <=0 不校尺寸直接放行）。 */
    private fun sizeOk(ci: android.media.MediaCodecInfo, mime: String, w: Int, h: Int): Boolean {
        // A zero or negative size skips the size check, which is how the default canDecode(mime)
        // call accepts any resolution.
        if (w <= 0 || h <= 0) return true
        return try {
            val caps = ci.getCapabilitiesForType(mime).videoCapabilities ?: return true
            // The transposed size is also tried, so a 1080x1920 portrait stream passes on a
            // decoder that only reports 1920x1080.
            caps.isSizeSupported(w, h) || caps.isSizeSupported(h, w)
        } catch (_: Throwable) { false }
    }

    /** MediaMuxer 能否把该 mime 封进 mp4。★ 封装能力与解码能力不同：vp9 不行，av1 需 API 34+。 */
    fun canMuxToMp4(mime: String): Boolean = when (mime) {
        // Any MIME other than HEVC, AVC or AV1, including VP9 and null-mapped codecs, returns
        // false.
        MediaFormat.MIMETYPE_VIDEO_HEVC -> true
        MediaFormat.MIMETYPE_VIDEO_AVC -> true
        MediaFormat.MIMETYPE_VIDEO_AV1 -> Build.VERSION.SDK_INT >= 34 // Android 14+
        else -> false
    }

    /**
     * 分段 range 下载（每段 chunk 字节，段内最多尝试 3 次，失败时回退到段起点重写）。
     * 成功判定：已知总长时文件长度 == 总长；未知总长时文件非空。
     */
    fun downloadRanged(url: String, out: File, total: Long, ua: String,
                       chunk: Long = 9L * 1024 * 1024): Boolean {
        out.parentFile?.mkdirs()
        val key = out.absolutePath
        return try {
            // This runs before any network work; if it throws, the catch returns false and finally
            // still clears the key.
            DownloadProgress.check(key)
            // 分段逐条下载（每段独立连接，区间用 range 查询参数）。
            //   total 已知才分段；未知总长退化成单次全量。
            FileOutputStream(out).use { fos ->
                if (total > 0L) {
                    // With the default chunk of 9 MiB (9437184 bytes) and a total of 20 MiB, the
                    // loop requests 0-9437183, 9437184-18874367 and 18874368-20971519.
                    var start = 0L
                    while (start < total) {
                        val end = minOf(start + chunk, total) - 1
                        // The range goes in as a query parameter, joined with '&' when the URL
                        // already has a query string.
                        val sep = if (url.contains('?')) '&' else '?'
                        val rurl = url + sep + "range=$start-$end"
                        var seg = false
                        for (att in 0 until 3) {
                            // The position is saved before each attempt so a partial segment can
                            // be cut off again; without that, a retry would append after
                            // half-written bytes and shift everything that follows.
                            val before = fos.channel.position()
                            if (copyGet(rurl, fos, ua, end - start + 1, key, total)) { seg = true; break }
                            fos.channel.truncate(before); fos.channel.position(before)
                        }
                        // A segment that fails all three attempts ends the whole download with
                        // false, leaving the partial file on disk.
                        if (!seg) return false
                        start = end + 1
                    }
                } else {
                    if (!copyGet(url, fos, ua, -1, key, total)) return false
                }
                // The file is synced to disk before its length is checked, so the check sees every
                // byte written.
                fos.flush(); fos.fd.sync()
                // With a known total, success requires the file length to equal it exactly; with
                // an unknown total, a non-empty file counts as success.
                !((total > 0 || out.length() <= 0) && out.length() != total)
            }
        } catch (_: Exception) { false } finally { DownloadProgress.clear(key) }
    }

    /** GET url 并把响应体追加写入 fos；expect>0 时要求收到的字节数恰好等于 expect，否则要求非空。 */
    private fun copyGet(url: String, fos: java.io.FileOutputStream, ua: String, expect: Long,
                        key: String, total: Long): Boolean {
        val c = java.net.URL(url).openConnection() as java.net.HttpURLConnection
        c.connectTimeout = 12_000; c.readTimeout = 120_000
        c.instanceFollowRedirects = true; c.setRequestProperty("User-Agent", ua)
        c.setRequestProperty("Referer", "https://www.youtube.com/")
        // Requesting identity encoding keeps the counted body bytes equal to the requested range
        // length, which the expect comparison below depends on.
        c.setRequestProperty("Accept-Encoding", "identity")
        return try {
            val code = c.responseCode
            if (code !in 200..299) return false
            val ct = (c.contentType ?: "").lowercase()
            // A text or JSON content type is rejected even with a 2xx status, so such a body is
            // never written into the media file.
            if (ct.contains("text/") || ct.contains("json")) return false
            var n = 0L
            c.inputStream.use { ins ->
                val buf = ByteArray(65536); var r: Int
                while (ins.read(buf).also { r = it } >= 0) {
                    fos.write(buf, 0, r); n += r
                    // Progress is reported whenever n's offset within its 256 KiB block is under
                    // 64 KiB. Because one read is at most 64 KiB, every 256 KiB block of the body
                    // triggers at least one update and check.
                    if (n and 0x3FFFF < 65536) {
                        DownloadProgress.update(key, fos.channel.position(), total)
                        DownloadProgress.check(key)
                    }
                }
            }
            // For a segment of 1000 bytes, expect is 1000, and 999 or 1001 received bytes both
            // fail, which triggers a truncate and retry.
            if (expect > 0) n == expect else n > 0
        } catch (_: Exception) { false } finally { c.disconnect() }
    }

    /** 免 ffmpeg 合流：视频轨+音频轨 → MP4（MediaExtractor 逐样本搬运，纯字节、
     *  关键帧标记原样透传，不重新编码）。要求 MediaMuxer 支持该视频 mime（见 canMuxToMp4）。 */
    fun mux(videoFile: File, audioFile: File, outFile: File): Boolean {
        val vEx = android.media.MediaExtractor(); val aEx = android.media.MediaExtractor()
        var muxer: android.media.MediaMuxer? = null; var started = false; var ok = false
        try {
            vEx.setDataSource(videoFile.absolutePath); aEx.setDataSource(audioFile.absolutePath)
            val vi = (0 until vEx.trackCount).firstOrNull { i ->
                (vEx.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: "").startsWith("video/") } ?: return false
            val ai = (0 until aEx.trackCount).firstOrNull { i ->
                (aEx.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: "").startsWith("audio/") } ?: return false
            vEx.selectTrack(vi); aEx.selectTrack(ai)
            val vFmt = vEx.getTrackFormat(vi); val aFmt = aEx.getTrackFormat(ai)
            // Any existing output is deleted before MediaMuxer creates the file.
            outFile.delete()
            val mux = android.media.MediaMuxer(outFile.absolutePath,
                android.media.MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).also { muxer = it }
            // 保留视频旋转（rotation-degrees → setOrientationHint）。
            if (vFmt.containsKey("rotation-degrees")) {
                // A rotation value the muxer rejects is ignored rather than failing the mux.
                runCatching { mux.setOrientationHint(vFmt.getInteger("rotation-degrees")) }
            }
            val vDst = mux.addTrack(vFmt); val aDst = mux.addTrack(aFmt)
            // Both tracks must be added before start; started records that stop is still owed,
            // which finally uses after an exception.
            mux.start(); started = true
            // The buffer is the largest of the two declared max input sizes and 8 MiB, and it is
            // reallocated below if a sample is still larger.
            val maxIn = maxOf(vFmt.getIntegerSafe(android.media.MediaFormat.KEY_MAX_INPUT_SIZE), aFmt.getIntegerSafe(android.media.MediaFormat.KEY_MAX_INPUT_SIZE), 1 shl 23)
            var buf = java.nio.ByteBuffer.allocateDirect(maxIn)
            val info = android.media.MediaCodec.BufferInfo()
            var vDone = false; var aDone = false; var vN = 0; var aN = 0
            // 按时间戳交错写入：每次取时间更早的一轨。
            while (!(vDone && aDone)) {
                // On equal timestamps the video sample is written first; once one track ends, only
                // the other is read.
                val pickV = when { vDone -> false; aDone -> true; else -> vEx.sampleTime <= aEx.sampleTime }
                val ex = if (pickV) vEx else aEx
                val sz = ex.sampleSize.toInt()
                if (sz > buf.capacity()) buf = java.nio.ByteBuffer.allocateDirect(sz)
                buf.clear()
                val n = ex.readSampleData(buf, 0)
                // A negative read size marks that track finished without writing anything.
                if (n < 0) { if (pickV) vDone = true else aDone = true; continue }
                info.offset = 0; info.size = n; info.presentationTimeUs = ex.sampleTime
                // Only the sync flag is carried over, as a key-frame flag; other extractor flags
                // are dropped.
                info.flags = if (ex.sampleFlags and android.media.MediaExtractor.SAMPLE_FLAG_SYNC != 0)
                    android.media.MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                mux.writeSampleData(if (pickV) vDst else aDst, buf, info)
                if (pickV) vN++ else aN++
                ex.advance()
            }
            // The result is true only if at least one video sample and one audio sample were
            // written.
            mux.stop(); started = false; ok = (vN > 0 && aN > 0)
        } catch (_: Throwable) { ok = false }
        finally { if (started) runCatching { muxer?.stop() }; runCatching { muxer?.release() }; runCatching { vEx.release() }; runCatching { aEx.release() } }
        return ok
    }
    private fun android.media.MediaFormat.getIntegerSafe(key: String): Int =
        if (containsKey(key)) getInteger(key) else 0
}
