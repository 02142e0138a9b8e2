/*
 * Decodes images from file or content URIs into software bitmaps sized for wallpapers. The public
 * entry points either stretch the image to exact target dimensions or scale it to cover the target
 * and crop the centre; both first call decode with a cap of twice the larger target side, then
 * resize. decode tries ImageDecoder on API 28+ and falls back to a two-pass BitmapFactory path
 * that reads bounds, subsamples and applies EXIF rotation. Each intermediate bitmap is recycled
 * once a new one replaces it.
 */
package com.torrivio.player.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * 图片解码统一组件（壁纸：尺寸/解码/拉伸逻辑复用）。
 * 优先用 ImageDecoder(API28+)，失败或低版本时回退 BitmapFactory。
 * 支持 file:// 与 content://，解码后转 software Bitmap。
 */
object ImageLoader {

    /**
     * 壁纸解码：拉伸贴合到目标尺寸。
     */
    fun decodeForWallpaper(context: Context, uri: Uri, targetW: Int, targetH: Int): Bitmap? {
        return stretchToSize(context, uri, targetW, targetH)
    }

    /**
     * 拉伸贴合（FIT_XY）：全屏，不留黑边/填满。
     */
    fun stretchToDisplay(context: Context, uri: Uri): Bitmap? {
        val (tw, th) = context.fullScreenSize()
        return stretchToSize(context, uri, tw, th)
    }

    /**
     * 拉伸贴合到指定尺寸（壁纸用）。先按上限解码，再缩放到目标尺寸。
     */
    fun stretchToSize(context: Context, uri: Uri, targetW: Int, targetH: Int): Bitmap? {
        // Decoding to at most twice the larger target side bounds memory while keeping detail for
        // the final scale; e.g. a 1080x2400 target gives a cap of 4800.
        val maxSide = 2 * maxOf(targetW, targetH)
        val bmp = decode(context, uri, maxSide) ?: return null
        if (bmp.width <= 0 || bmp.height <= 0) return bmp
        if (bmp.width == targetW && bmp.height == targetH) return bmp
        val scaled = Bitmap.createScaledBitmap(bmp, targetW.coerceAtLeast(1), targetH.coerceAtLeast(1), true)
        // createScaledBitmap can return the same instance when no scaling is needed, so the source
        // is recycled only when a new bitmap was made.
        if (scaled != bmp) bmp.recycle()
        return scaled
    }

    /**
     * 放大裁剪（FILL_CENTER）：全屏，保持宽高比居中裁剪，无黑边。
     */
    fun zoomToDisplay(context: Context, uri: Uri): Bitmap? {
        val (tw, th) = context.fullScreenSize()
        return zoomToSize(context, uri, tw, th)
    }

    /**
     * 放大裁剪到指定尺寸（壁纸用）：保持宽高比居中裁剪，无黑边。
     */
    fun zoomToSize(context: Context, uri: Uri, targetW: Int, targetH: Int): Bitmap? {
        // Clamping to 1 keeps the ratios and crop sizes positive when a zero or negative target is
        // passed.
        val tw = targetW.coerceAtLeast(1)
        val th = targetH.coerceAtLeast(1)
        val maxSide = 2 * maxOf(tw, th)
        val bmp = decode(context, uri, maxSide) ?: return null
        if (bmp.width <= 0 || bmp.height <= 0) return bmp
        // The larger ratio makes the scaled image cover both target sides; e.g. a 2000x1000 image
        // for a 1080x1920 target gives max(0.54, 1.92) = 1.92, so 3840x1920.
        val scale = maxOf(tw.toFloat() / bmp.width, th.toFloat() / bmp.height)
        // Float truncation can land a pixel short, so each side is raised to at least the target.
        val sw = (bmp.width * scale).toInt().coerceAtLeast(tw)
        val sh = (bmp.height * scale).toInt().coerceAtLeast(th)
        val scaled = Bitmap.createScaledBitmap(bmp, sw, sh, true)
        if (scaled != bmp) bmp.recycle()
        // Centre offsets; in the example above, (3840 - 1080) / 2 = 1380 horizontally and 0
        // vertically.
        val offX = ((scaled.width - tw) / 2).coerceAtLeast(0)
        val offY = ((scaled.height - th) / 2).coerceAtLeast(0)
        // Capping by the remaining width and height keeps the crop rectangle inside the scaled
        // bitmap.
        val cropW = minOf(tw, scaled.width - offX)
        val cropH = minOf(th, scaled.height - offY)
        val cropped = Bitmap.createBitmap(scaled, offX, offY, cropW, cropH)
        if (cropped != scaled) scaled.recycle()
        return cropped
    }

    /**
     * 解码图片为 software Bitmap（按 maxSide 限制尺寸）。
     */
    fun decode(context: Context, uri: Uri, maxSide: Int): Bitmap? {
        // A null from the ImageDecoder path falls through to BitmapFactory; whichever bitmap
        // results is then converted to software.
        return if (Build.VERSION.SDK_INT >= 28) {
            decodeModern(context, uri, maxSide) ?: decodeLegacy(context, uri, maxSide)
        } else {
            decodeLegacy(context, uri, maxSide)
        }?.let { toSoftware(it) }
    }

    private fun decodeModern(context: Context, uri: Uri, maxSide: Int): Bitmap? {
        if (Build.VERSION.SDK_INT < 28) return null
        try {
            val source = when {
                // File URIs with a path are read straight from the file; everything else goes
                // through the content resolver.
                uri.scheme == "file" && !uri.path.isNullOrBlank() ->
                    ImageDecoder.createSource(File(uri.path!!))
                else -> ImageDecoder.createSource(context.contentResolver, uri)
            }
            return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                decoder.isMutableRequired = true
                val w = info.size.width
                val h = info.size.height
                val mx = w.coerceAtLeast(h).coerceAtLeast(1)
                // Only downscaling is requested; e.g. a 4000x3000 image with maxSide 2160 gets s =
                // 0.54 and a 2160x1620 target size.
                if (mx > maxSide) {
                    val s = maxSide.toFloat() / mx
                    decoder.setTargetSize((w * s).toInt().coerceAtLeast(1), (h * s).toInt().coerceAtLeast(1))
                }
            }
        } catch (_: Exception) {
            // Any decoding failure yields null so decode can retry with BitmapFactory.
            return null
        }
    }

    private fun decodeLegacy(context: Context, uri: Uri, maxSide: Int): Bitmap? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // 仅读取尺寸，此时 decodeStream 返回 null，结果以 options.outWidth/outHeight 为准
        val boundsStream = open(context, uri) ?: return null
        boundsStream.use { BitmapFactory.decodeStream(it, null, options) }
        val w = options.outWidth
        val h = options.outHeight
        // Unreadable or non-image data leaves the bounds unset, so this path also gives up with
        // null.
        if (w <= 0 || h <= 0) return null
        val sampleSize = sampleSize(w, h, maxSide)
        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // The bounds pass consumed its stream, so a fresh one is opened for the real decode.
        val bmp = open(context, uri)?.use { BitmapFactory.decodeStream(it, null, decodeOptions) } ?: return null
        // BitmapFactory ignores EXIF orientation, so rotation is applied afterwards.
        return applyExif(context, uri, bmp)
    }

    /**
     * Any failure to open the stream returns null instead of throwing.
     */
    private fun open(context: Context, uri: Uri): InputStream? {
        return try {
            when (uri.scheme) {
                "file" -> if (uri.path.isNullOrBlank()) {
                    context.contentResolver.openInputStream(uri)
                } else {
                    FileInputStream(File(uri.path!!))
                }
                else -> context.contentResolver.openInputStream(uri)
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun sampleSize(w: Int, h: Int, maxSide: Int): Int {
        var s = 1
        val mx = w.coerceAtLeast(h)
        // Doubles the sample size until the larger side fits, stopping at 16; e.g. 6000 px with
        // maxSide 2160 gives 4, since 3000 still exceeds it and 1500 does not.
        while (mx / s > maxSide && s < 16) s *= 2
        return s
    }

    private fun applyExif(context: Context, uri: Uri, bmp: Bitmap): Bitmap {
        // Reads EXIF from a separate stream of the same URI; any failure counts as normal
        // orientation.
        val orientation = try {
            open(context, uri)?.use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
                ?: ExifInterface.ORIENTATION_NORMAL
        } catch (_: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }
        // Only the three rotations are handled; mirrored and other orientations map to 0 and leave
        // the bitmap unchanged.
        val deg = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        if (deg == 0f) return bmp
        val m = Matrix().apply { postRotate(deg) }
        val rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
        if (rotated != bmp) bmp.recycle()
        return rotated
    }

    private fun toSoftware(bitmap: Bitmap): Bitmap {
        // Non-hardware bitmaps pass through; a hardware one is copied to ARGB_8888 and recycled,
        // or returned unchanged if the copy fails.
        if (bitmap.config != Bitmap.Config.HARDWARE) return bitmap
        val sw = bitmap.copy(Bitmap.Config.ARGB_8888, false)
        return if (sw != null) {
            bitmap.recycle()
            sw
        } else {
            bitmap
        }
    }
}
