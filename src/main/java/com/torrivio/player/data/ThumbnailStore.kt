/*
 * Produces thumbnail bitmaps for local media and caches them as JPEG files. get first reads the
 * cached file; otherwise extract picks a source by media type (decoded image, video frame,
 * embedded art or cover URL, novel cover), and scale narrows the result to at most 640 px wide
 * before it is written back and returned. Video and audio go through one MediaMetadataRetriever
 * per call, which is bound to a path, a content URI or an HTTP URL with headers, and is then
 * released. Folder covers take a separate path: they are picked from a URI, scaled, kept under
 * filesDir rather than cacheDir, and only read back once saved.
 */
package com.torrivio.player.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import com.torrivio.player.utils.ImageLoader
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max

/**
 * 缩略图：没有任何外部工具，内置提取——
 *  - 图片：一次抽样解码成 ~640px 缩略图
 *  - 视频：MediaMetadataRetriever 按时长多点抽帧
 *  - 音频：取内嵌专辑封面
 *  - 小说：交给 NovelLoader
 * 结果存到 cacheDir，下次直接读。专辑封面单独存到 filesDir 的 folder-<id>.jpg。
 */
object ThumbnailStore {

    fun get(context: Context, media: LocalMedia): Bitmap? {
        val file = fileFor(context, media.id)
        // Files of 32 bytes or less count as missing, so an empty or truncated write is
        // regenerated rather than decoded.
        if (file.exists() && file.length() > 32) {
            return BitmapFactory.decodeFile(file.absolutePath)
        }
        // Nothing is cached when extraction fails, so the next call tries again.
        val raw = extract(context, media) ?: return null
        val bmp = scale(raw, 640)
        // scale returns src itself when no resize is needed, so only a distinct source is recycled
        // and the bitmap being returned stays usable.
        if (bmp !== raw) raw.recycle()
        try {
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { out ->
                bmp.compress(Bitmap.CompressFormat.JPEG, 82, out)
            }
        } catch (_: Exception) { /* 存不下就算了，bmp 照样返回给调用方 */ }
        return bmp
    }

    /**
     * Removes only the cache entry; when the file is absent, File.delete just returns false.
     */
    fun delete(context: Context, id: String) {
        fileFor(context, id).delete()
    }

    /* ---- 专辑封面：只有一张，按 folder-<id>.jpg 存 ---- */
    fun folderCoverFile(context: Context, folderId: String): File =
        File(File(context.filesDir, AppSpace.thumbsDir), "folder-$folderId.jpg")

    fun getFolderCover(context: Context, folderId: String): Bitmap? {
        val f = folderCoverFile(context, folderId)
        // Uses the same 32-byte threshold as get but has no extraction fallback, so an unset cover
        // yields null.
        if (f.exists() && f.length() > 32) return BitmapFactory.decodeFile(f.absolutePath)
        return null
    }

    fun saveFolderCover(context: Context, folderId: String, uri: Uri): Boolean {
        // The decoded image still passes through scale, so the stored cover is at most 640 px
        // wide.
        val raw = ImageLoader.decode(context, uri, 640) ?: return false
        val scaled = scale(raw, 640)
        if (scaled !== raw) raw.recycle()
        return writeFolderCover(context, folderId, scaled)
    }

    fun deleteFolderCover(context: Context, folderId: String) {
        folderCoverFile(context, folderId).delete()
    }

    /**
     * Any failure to create the directory or write the file becomes false instead of an exception.
     */
    private fun writeFolderCover(context: Context, folderId: String, bmp: Bitmap): Boolean {
        return try {
            val f = folderCoverFile(context, folderId)
            f.parentFile?.mkdirs()
            FileOutputStream(f).use { out ->
                bmp.compress(Bitmap.CompressFormat.JPEG, 82, out)
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Cached thumbnails live under cacheDir, which Android may clear, so get must cope with their
     * absence and rebuild them.
     */
    private fun fileFor(context: Context, id: String): File =
        File(File(context.cacheDir, AppSpace.thumbsDir), "$id.jpg")

    /**
     * The fallback order differs by type: video tries a frame first and the cover second, while
     * the other audio/video types prefer the cover and fall back to the retriever.
     */
    private fun extract(context: Context, media: LocalMedia): Bitmap? = when (media.type) {
        MediaType.IMAGE -> ImageLoader.decode(context, media.uri, 640)
        MediaType.VIDEO -> extractAv(context, media) ?: loadCover(context, media)
        MediaType.DOUYIN, MediaType.PARSE, MediaType.MUSIC ->
            loadCover(context, media) ?: extractAv(context, media)
        MediaType.NOVEL -> NovelLoader.cover(context, media.uri)
    }

    /**
     * http and https covers are fetched as bytes through the parser's getBytes, and any other
     * scheme is decoded locally; exceptions and undecodable data give null.
     */
    private fun loadCover(context: Context, media: LocalMedia): Bitmap? {
        val uri = media.coverUri ?: return null
        return try {
            if (uri.scheme?.lowercase() == "http" || uri.scheme?.lowercase() == "https") {
                val bytes = DouyinParser.getBytes(uri.toString()) ?: return null
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } else {
                ImageLoader.decode(context, uri, 640)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * 视频 / 音频缩略图：
     *  · 本地文件 → setDataSource(path)；
     *  · 远程（抖音）→ 带 UA + referer；
     *  · 抽帧采样点随时长走。
     */
    private fun extractAv(context: Context, media: LocalMedia): Bitmap? {
        // Each call uses its own retriever, and finally always releases it; a failing release is
        // swallowed so it cannot replace the result.
        val r = MediaMetadataRetriever()
        return try {
            bindRetriever(r, context, media.uri)
            when (media.type) {
                MediaType.DOUYIN, MediaType.PARSE, MediaType.VIDEO -> extractVideoFrame(r)
                // MUSIC uses embedded artwork only, so a track without any yields null here.
                MediaType.MUSIC -> r.embeddedPicture?.let {
                    BitmapFactory.decodeByteArray(it, 0, it.size)
                }
                else -> null
            }
        } catch (_: Exception) {
            null
        } finally {
            try {
                r.release()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * The scheme is compared in lower case. A file URI with a path is opened by path, any other
     * non-HTTP URI (including one with no scheme) goes through the context form, and only http and
     * https get headers.
     */
    private fun bindRetriever(r: MediaMetadataRetriever, context: Context, uri: Uri) {
        val scheme = uri.scheme?.lowercase()
        when {
            scheme == "file" && !uri.path.isNullOrBlank() ->
                r.setDataSource(uri.path)
            scheme != "http" && scheme != "https" ->
                r.setDataSource(context, uri)
            else -> {
                // Remote sources are opened with a fixed User-Agent and a Referer that the parser
                // derives from the URL.
                val headers = hashMapOf(
                    "User-Agent" to
                        "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) " +
                        "AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 " +
                        "Mobile/15E148 Safari/604.1",
                    "Referer" to DouyinParser.refererOf(uri.toString()),
                )
                r.setDataSource(uri.toString(), headers)
            }
        }
    }

    /** 多采样点抽帧：时长未知取 1s；短片（<3s）取一半时长；长片取 1s 和 1/8 时长（最多 8s）；都不行再取 0。 */
    private fun extractVideoFrame(r: MediaMetadataRetriever): Bitmap? {
        // A missing or non-numeric duration becomes 0 and takes the unknown-duration branch.
        val durMs = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLongOrNull() ?: 0L
        // Times are in microseconds, so milliseconds are multiplied by 1000. For 2000 ms the list
        // is [1,000,000, 0]; for 40,000 ms it is [1 s, 5,000,000, 0]; for 100,000 ms the eighth
        // (12.5 s) is capped to 8,000,000.
        val candidates = when {
            durMs <= 0L -> listOf(1_000_000L, 0L)
            durMs < 3_000L -> listOf((durMs * 1_000L) / 2, 0L)
            else -> listOf(1_000_000L, (durMs * 1_000L / 8).coerceAtMost(8_000_000L), 0L)
        }
        for (us in candidates) {
            frameAt(r, us)?.let { return it }
        }
        // This is the last resort, used when every candidate time returned null.
        return r.getFrameAtTime()
    }

    private fun frameAt(r: MediaMetadataRetriever, timeUs: Long): Bitmap? {
        // Scaled frame extraction needs API 27, so older devices only get full-size frames.
        if (Build.VERSION.SDK_INT >= 27) {
            val w = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                ?.toIntOrNull() ?: 0
            val h = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                ?.toIntOrNull() ?: 0
            val rot = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                ?.toIntOrNull() ?: 0
            // Width and height are swapped for 90 or 270 rotation so the target size matches the
            // displayed orientation.
            val ow = if (rot == 90 || rot == 270) h else w
            val oh = if (rot == 90 || rot == 270) w else h
            if (ow > 0 && oh > 0) {
                // The longest side becomes 640: a 1920x1080 video rotated 90 gives ow 1080 and oh
                // 1920, so scale is 0.333 and the target is 360x640.
                val scale = 640f / max(ow, oh).coerceAtLeast(1)
                val dw = (ow * scale).toInt().coerceAtLeast(1)
                val dh = (oh * scale).toInt().coerceAtLeast(1)
                // The nearest sync frame is tried first, then the exact closest frame.
                r.getScaledFrameAtTime(
                    timeUs,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    dw,
                    dh,
                )?.let { return it }
                r.getScaledFrameAtTime(
                    timeUs,
                    MediaMetadataRetriever.OPTION_CLOSEST,
                    dw,
                    dh,
                )?.let { return it }
            }
        }
        // This is reached before API 27, when dimensions are unknown, or when both scaled calls
        // return null; full-size frames are narrowed later by scale in get.
        return r.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            ?: r.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST)
    }

    private fun scale(src: Bitmap, maxWidth: Int): Bitmap {
        // Only width is capped: 1920x1080 becomes 640x360, while a 600x2000 bitmap is returned
        // unchanged.
        if (src.width <= maxWidth) return src
        val ratio = src.height.toFloat() / src.width
        // The height is truncated but kept at least 1.
        val h = (ratio * maxWidth).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(src, maxWidth, h, true)
    }
}
