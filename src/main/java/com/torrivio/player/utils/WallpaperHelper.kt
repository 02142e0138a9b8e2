/*
 * Sets the device wallpaper from an image URI, opens the system screen for the app's live
 * wallpaper, starts and stops the wallpaper rotation service, and backs up and restores the
 * original home and lock wallpapers. The backup and restore pair shares two things: files under
 * the app's files directory and the SettingsStore wallpaperBackupSaved flag. backupOriginals
 * writes both and sets the flag. restoreOriginals only acts while the flag is set, and clears it
 * after a successful write-back, so the next backup captures fresh originals. Most failures are
 * caught and turned into a false result instead of being thrown.
 */
package com.torrivio.player.utils

import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.torrivio.player.TorriVioWallpaperService
import com.torrivio.player.WallpaperRotateService
import com.torrivio.player.data.SettingsStore
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

object WallpaperHelper {

    /**
     * Backup files live in filesDir/wallpaper_backup, and the same two names are reused by backup
     * and restore.
     */
    private const val BACKUP_DIR = "wallpaper_backup"
    private const val HOME_FILE = "home.jpg"
    private const val LOCK_FILE = "lock.jpg"

    fun setFromUri(context: Context, uri: Uri, flags: Int): Boolean {
        return try {
            val wm = WallpaperManager.getInstance(context)
            val metrics = context.resources.displayMetrics
            // A desired minimum of zero or less falls back to the screen size, and each side is
            // then raised to at least the screen size. For example, a desired 2160x1920 on a
            // 1080x2400 screen stretches the image to 2160x2400.
            val wpW = wm.desiredMinimumWidth.takeIf { it > 0 } ?: metrics.widthPixels
            val wpH = wm.desiredMinimumHeight.takeIf { it > 0 } ?: metrics.heightPixels
            // 拉伸填满壁纸尺寸（会改变图片比例，但无黑边）
            val bmp: Bitmap = ImageLoader.stretchToSize(
                context, uri,
                maxOf(wpW, metrics.widthPixels),
                maxOf(wpH, metrics.heightPixels)
            ) ?: return false
            val sysFlags = toSystemFlags(flags)
            wm.setBitmap(bmp, null, true, sysFlags)
            // The bitmap is recycled once setBitmap returns, because nothing else keeps a
            // reference to it here.
            if (!bmp.isRecycled) bmp.recycle()
            true
        } catch (e: Exception) {
            false
        }
    }

    fun toSystemFlags(flags: Int): Int {
        var f = 0
        if (flags and SettingsStore.FLAG_HOME != 0) f = f or WallpaperManager.FLAG_SYSTEM
        if (flags and SettingsStore.FLAG_LOCK != 0) f = f or WallpaperManager.FLAG_LOCK
        // App bits map to system bits, and no recognised bit means both screens. For example,
        // FLAG_LOCK alone gives FLAG_LOCK, while 0 gives FLAG_SYSTEM or FLAG_LOCK.
        return if (f == 0) WallpaperManager.FLAG_SYSTEM or WallpaperManager.FLAG_LOCK else f
    }

    fun isLiveWallpaper(context: Context): Boolean {
        // A static wallpaper has no wallpaperInfo, so the result is false; it is true only when
        // the active live wallpaper is TorriVioWallpaperService.
        val info = WallpaperManager.getInstance(context).wallpaperInfo ?: return false
        return info.serviceName == TorriVioWallpaperService::class.java.name
    }

    /** 弹出系统界面设为动态壁纸 */
    fun promptLiveWallpaper(context: Context) {
        val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).apply {
            putExtra(
                WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                ComponentName(context, TorriVioWallpaperService::class.java)
            )
            // NEW_TASK is needed because the caller's context may not be an activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            // If the preselected change screen cannot start, the generic live wallpaper chooser is
            // tried, and a failure there is silently ignored.
            try {
                context.startActivity(
                    Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (_: Exception) {
            }
        }
    }

    /** 开始轮换壁纸（启动前台服务） */
    fun startRotate(context: Context) {
        val appCtx = context.applicationContext
        val settings = SettingsStore(appCtx)
        // The home-only target and the rotate flag are persisted before the service is started.
        settings.wallpaperFlags = SettingsStore.FLAG_HOME // 主屏
        settings.wallpaperRotate = true
        ContextCompat.startForegroundService(
            context,
            Intent(context, WallpaperRotateService::class.java)
                .setAction("com.torrivio.player.action.WALLPAPER_START")
        )
    }

    fun stopRotate(context: Context) {
        // The flag is cleared before the stop intent, so rotation stays marked off even if
        // startService throws and the exception is swallowed.
        SettingsStore(context).wallpaperRotate = false
        try {
            context.startService(
                Intent(context, WallpaperRotateService::class.java)
                    .setAction("com.torrivio.player.action.WALLPAPER_STOP")
            )
        } catch (_: Exception) {
        }
    }

    // ---------- 原壁纸备份 / 恢复 ----------

    /**
     * 把原来的桌面/锁屏壁纸保存到文件，供之后恢复。
     * @return 是否备份成功（已有备份也视为成功）
     */
    fun backupOriginals(context: Context): Boolean {
        val store = SettingsStore(context)
        // Once a backup exists, later calls keep it rather than capturing whatever wallpaper is
        // current now.
        if (store.wallpaperBackupSaved) return true
        val dir = backupDir(context)
        val homeFile = File(dir, HOME_FILE)
        val lockFile = File(dir, LOCK_FILE)
        // Old files are removed first so leftovers from an earlier failed attempt cannot count as
        // a backup.
        homeFile.delete()
        lockFile.delete()
        var saved = false
        val wm = WallpaperManager.getInstance(context)
        val homeOk = saveWhich(wm, WallpaperManager.FLAG_SYSTEM, homeFile)
        // Only the home wallpaper has the drawable fallback; the lock wallpaper relies on
        // saveWhich alone.
        if (!homeOk) saved = saveHomeDrawable(wm, homeFile)
        val lockOk = saveWhich(wm, WallpaperManager.FLAG_LOCK, lockFile)
        // When the lock file could not be copied but a home image exists, the home image is
        // duplicated into the lock file so a restore still covers both screens.
        if (!lockOk && (homeOk || saved)) {
            // 没单独锁屏壁纸 → 锁屏等同主屏
            if (homeFile.exists() && homeFile.length() > 0) {
                try { homeFile.copyTo(lockFile, overwrite = true) } catch (_: Exception) {}
            }
        }
        // Success is judged by the files on disk: either non-empty file is enough.
        saved = (homeFile.exists() && homeFile.length() > 0) ||
            (lockFile.exists() && lockFile.length() > 0)
        store.wallpaperBackupSaved = saved
        return saved
    }

    /**
     * 恢复原来的壁纸（用 setStream 整文件回写）。
     * 主屏和锁屏分别还原；若没单独锁屏壁纸，则把主屏壁纸也设给锁屏。
     */
    @Synchronized
    fun restoreOriginals(context: Context): Boolean {
        val store = SettingsStore(context)
        if (!store.wallpaperBackupSaved) return false
        val dir = backupDir(context)
        val homeFile = File(dir, HOME_FILE)
        val lockFile = File(dir, LOCK_FILE)
        val hasHome = homeFile.exists() && homeFile.length() > 0
        val hasLock = lockFile.exists() && lockFile.length() > 0
        // The flag is set but both files are gone or empty, so the flag is reset and there is
        // nothing to restore.
        if (!hasHome && !hasLock) {
            store.wallpaperBackupSaved = false
            return false
        }
        val wm = WallpaperManager.getInstance(context)
        var ok = false
        try {
            if (hasHome) {
                // ok becomes true if any single write-back succeeds, so a partial restore still
                // counts as success.
                ok = applyFile(wm, homeFile, WallpaperManager.FLAG_SYSTEM) || ok
            }
            ok = if (hasLock) {
                applyFile(wm, lockFile, WallpaperManager.FLAG_LOCK) || ok
            } else if (hasHome) {
                // 没单独锁屏壁纸 → 锁屏也用回主屏原壁纸
                applyFile(wm, homeFile, WallpaperManager.FLAG_LOCK) || ok
            } else ok
        } catch (_: Exception) { }
        if (ok) {
            store.wallpaperBackupSaved = false
            // The toast is posted to the main looper because this method may run off the main
            // thread. @Synchronized keeps concurrent restores from interleaving.
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context.applicationContext, "已恢复原来的壁纸", Toast.LENGTH_SHORT).show()
            }
        }
        return ok
    }

    private fun backupDir(context: Context): File =
        File(context.filesDir, BACKUP_DIR).apply { if (!exists()) mkdirs() }

    /** 把指定 which 的当前壁纸文件拷到 dest；返回是否拿到有效文件 */
    private fun saveWhich(wm: WallpaperManager, which: Int, dest: File): Boolean {
        return try {
            wm.getWallpaperFile(which)?.use { pfd ->
                FileInputStream(pfd.fileDescriptor).use { input ->
                    FileOutputStream(dest).use { input.copyTo(it) }
                }
            }
            // A null descriptor means there is no separate wallpaper for that screen. A copy
            // counts as valid only above 64 bytes, and a failed copy is deleted.
            dest.exists() && dest.length() > 64
        } catch (e: Exception) {
            dest.delete()
            false
        }
    }

    /** 兜底：把当前 Drawable 编码为 JPEG（丢失 alpha，但保留画面） */
    private fun saveHomeDrawable(wm: WallpaperManager, dest: File): Boolean {
        return try {
            // peekDrawable is tried first, then drawable, and null from both returns false.
            val d: Drawable = wm.peekDrawable() ?: wm.drawable ?: return false
            drawableToJpeg(d, dest)
        } catch (e: Exception) {
            dest.delete()
            false
        }
    }

    private fun drawableToJpeg(d: Drawable, dest: File): Boolean {
        val bmp: Bitmap = when (d) {
            is BitmapDrawable -> d.bitmap ?: return false
            else -> {
                // A non-bitmap drawable is rendered at its intrinsic size, with 1080x1920 used
                // when that size is unknown or zero.
                val w = d.intrinsicWidth.takeIf { it > 0 } ?: 1080
                val h = d.intrinsicHeight.takeIf { it > 0 } ?: 1920
                val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                val c = Canvas(b)
                d.setBounds(0, 0, w, h)
                d.draw(c)
                b
            }
        }
        if (bmp.width <= 0 || bmp.height <= 0) return false
        // 先缩到 4096 以内（按长边）
        val capped = if (bmp.width > 4096 || bmp.height > 4096) {
            // The long side is scaled to 4096 and the aspect ratio is kept. For example, 8192x4608
            // gives scale 0.5 and a 4096x2304 result.
            val scale = 4096f / maxOf(bmp.width, bmp.height)
            Bitmap.createScaledBitmap(
                bmp,
                (bmp.width * scale).toInt().coerceAtLeast(1),
                (bmp.height * scale).toInt().coerceAtLeast(1),
                true
            )
        } else bmp
        FileOutputStream(dest).use { capped.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        // Only a scaled copy made here is recycled; a bitmap taken from a BitmapDrawable is left
        // alone.
        if (capped !== bmp && !capped.isRecycled) capped.recycle()
        return dest.length() > 64
    }

    /** 用 setStream 把文件回写 */
    private fun applyFile(wm: WallpaperManager, file: File, which: Int): Boolean {
        // True means setStream did not throw. Exceptions are turned into false so restoreOriginals
        // can still try the other screen.
        return try {
            FileInputStream(file).use { fis ->
                wm.setStream(fis, null, true, which)
            }
            true
        } catch (e: Exception) {
            false
        }
    }
}
