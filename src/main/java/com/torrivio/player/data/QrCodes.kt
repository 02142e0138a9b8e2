/*
 * Encodes text into a black-on-white QR bitmap on the device with ZXing, and reads QR codes from
 * CameraX frames using only the luminance plane. Decoding first copies the Y plane into a tight
 * w*h array and rotates it upright using the frame's rotation. It then tries normal and then
 * inverted polarity with a single reader, which is reset afterwards. The rotate helpers all work
 * on row-major buffers with one byte per pixel.
 */
package com.torrivio.player.data

import android.graphics.Bitmap
import android.graphics.Color
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * 二维码工具（纯离线，无任何在线生成）。
 *
 * - [bitmap]：把文本在本地直接编码成 QR 位图。
 * - [decode]：从 CameraX 的 [ImageProxy] 离线识别二维码（仅用 Y/灰度通道），支持旋转、黑白反色。
 */
object QrCodes {

    /** 生成 QR 位图；[text] 为空或生成失败返回 null。 */
    fun bitmap(text: String, size: Int = 512): Bitmap? {
        // Blank text returns null before any encoder is built.
        if (text.isBlank()) return null
        return try {
            val hints = mapOf(
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.MARGIN to 1,
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M
            )
            // The writer scales the code to size x size with a one-module margin; any exception,
            // such as text too long for a QR code, is caught below and yields null.
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
            val pixels = IntArray(size * size)
            for (y in 0 until size) {
                val row = y * size
                // The matrix is indexed column first (x, y), while pixels is row-major, so each
                // pixel goes to row + x.
                for (x in 0 until size) pixels[row + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
            }
            Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 离线识别二维码：只取 **Y（亮度）通道**做单格式 QR 解码，支持四向旋转 + 反色。
     * 成功返回解码串，否则返回 null。
     */
    fun decode(image: ImageProxy): String? {
        // 只需 Y 通道（亮度）。
        val yPlane = image.planes.getOrNull(0) ?: return null
        val w = image.width
        val h = image.height
        // Non-positive dimensions return null, which also avoids allocating an empty array.
        if (w <= 0 || h <= 0) return null

        // 把 Y 平面（可能带行填充）紧致复制为 w*h 的字节数组。
        val rowStride = yPlane.rowStride
        // A duplicate has its own position, so moving it here leaves the ImageProxy buffer's
        // position untouched.
        val srcBuf = yPlane.buffer.duplicate()
        val packed = ByteArray(w * h)
        if (rowStride == w) {
            // Rows without padding are copied in one bulk get; minOf keeps a short buffer from
            // throwing, and any missing tail stays zero.
            srcBuf.get(packed, 0, minOf(packed.size, srcBuf.remaining()))
        } else {
            var dst = 0
            for (row in 0 until h) {
                // Each row starts at row * rowStride, which skips the padding at the end of every
                // row; e.g. w=640, rowStride=704 starts row 2 at 1408 and copies 640 bytes.
                srcBuf.position(row * rowStride)
                val n = minOf(w, srcBuf.remaining())
                if (n <= 0) break
                srcBuf.get(packed, dst, n)
                dst += n
            }
        }

        // 按相机帧旋转角把画面转正（w/h 可能互换）。
        val deg = ((image.imageInfo.rotationDegrees) % 360 + 360) % 360
        val (luma, lw, lh) = when (deg) {
            // A 90 or 270 turn swaps the dimensions, so a 640x480 frame becomes 480x640.
            90 -> Triple(rotate90(packed, w, h), h, w)
            180 -> Triple(rotate180(packed, w, h), w, h)
            270 -> Triple(rotate270(packed, w, h), h, w)
            else -> Triple(packed, w, h)
        }

        // The crop covers the whole frame with no horizontal flip.
        val source = PlanarYUVLuminanceSource(luma, lw, lh, 0, 0, lw, lh, false)
        val reader = MultiFormatReader()
        reader.setHints(
            mapOf(
                DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                DecodeHintType.TRY_HARDER to true,
                DecodeHintType.CHARACTER_SET to "UTF-8"
            )
        )
        // Any exception escaping decoding yields null, and finally clears the reader's state
        // either way.
        return try {
            // 原始极性先试，再试反色（黑白互换）极性。
            decodeOnce(reader, source) ?: decodeOnce(reader, source.invert())
        } catch (e: Exception) {
            null
        } finally {
            reader.reset()
        }
    }

    /** 单次解码：失败或结果为空白时返回 null。 */
    private fun decodeOnce(reader: MultiFormatReader, source: LuminanceSource): String? = runCatching {
        val bitmap = BinaryBitmap(HybridBinarizer(source))
        // A blank result counts as a miss, so the caller goes on to the inverted attempt; decode
        // failures are swallowed by runCatching.
        reader.decodeWithState(bitmap).text?.trim()?.takeIf { it.isNotEmpty() }
    }.getOrNull()

    // —— 旋转（8 位单通道矩形缓冲）——

    /** 顺时针转 90°（目标尺寸 h x w）：src[y][x] -> dst[x][h-1-y]。 */
    private fun rotate90(src: ByteArray, w: Int, h: Int): ByteArray {
        val dst = ByteArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            // With w=3 and h=2, src(y=0,x=0) lands at 0*2+1=1, so the top source row becomes the
            // rightmost column of an h-wide output.
            dst[x * h + (h - 1 - y)] = src[y * w + x]
        }
        return dst
    }

    /** 旋转 180°（目标尺寸 w x h）。 */
    private fun rotate180(src: ByteArray, w: Int, h: Int): ByteArray {
        val dst = ByteArray(w * h)
        var from = w * h - 1
        var to = 0
        // Reading src backwards while writing forwards reverses both row and column order; y and x
        // only count iterations.
        for (y in h - 1 downTo 0) for (x in w - 1 downTo 0) dst[to++] = src[from--]
        return dst
    }

    /** 逆时针转 90°（目标尺寸 h x w）：src[y][x] -> dst[w-1-x][y]。 */
    private fun rotate270(src: ByteArray, w: Int, h: Int): ByteArray {
        val dst = ByteArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            // With w=3 and h=2, src(y=0,x=0) lands at 2*2+0=4, so the first source column becomes
            // the bottom row.
            dst[(w - 1 - x) * h + y] = src[y * w + x]
        }
        return dst
    }
}
