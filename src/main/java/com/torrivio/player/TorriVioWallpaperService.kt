package com.torrivio.player

import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.MediaType
import com.torrivio.player.data.SettingsStore
import com.torrivio.player.utils.ImageLoader

/** 动态壁纸：按壁纸间隔轮流画图片库里的图片（拉伸铺满）。 */
class TorriVioWallpaperService : WallpaperService() {

    override fun onCreateEngine(): Engine = SlideEngine()

    inner class SlideEngine : Engine() {
        private val handler = Handler(Looper.getMainLooper())
        private val next = Runnable { drawNext() }
        private var index = 0

        override fun onVisibilityChanged(visible: Boolean) {
            handler.removeCallbacks(next)
            if (visible) drawNext()
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            handler.removeCallbacks(next)
            super.onSurfaceDestroyed(holder)
        }

        override fun onDestroy() {
            handler.removeCallbacks(next)
            super.onDestroy()
        }

        private fun drawNext() {
            val ctx = this@TorriVioWallpaperService
            val images = MediaRepository.getInstance(ctx).getByType(MediaType.IMAGE)
            val holder = surfaceHolder
            val frame = holder.surfaceFrame
            val bmp = images.getOrNull(index % images.size.coerceAtLeast(1))
                ?.let { ImageLoader.stretchToSize(ctx, it.uri, frame.width(), frame.height()) }
            index++
            val canvas = holder.lockCanvas()
            if (canvas != null) {
                canvas.drawColor(Color.BLACK)
                bmp?.let { canvas.drawBitmap(it, null, Rect(0, 0, canvas.width, canvas.height), null) }
                holder.unlockCanvasAndPost(canvas)
            }
            bmp?.recycle()
            handler.postDelayed(next, SettingsStore(ctx).wallpaperIntervalSec * 1000L)
        }
    }
}
