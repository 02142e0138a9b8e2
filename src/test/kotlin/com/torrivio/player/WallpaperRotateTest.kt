package com.torrivio.player

import android.app.Application
import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.MediaType
import com.torrivio.player.data.SettingsStore
import com.torrivio.player.utils.WallpaperHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWallpaperManager
import java.io.File
import java.time.Duration

/** Issue 8: wallpaper rotation (WallpaperRotateService) and its restart after boot (BootReceiver). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [WallpaperRotateTest.KeepingWallpaperManager::class])
class WallpaperRotateTest {
    /** WallpaperHelper recycles the bitmap once set (the system has copied it); the shadow keeps a copy to look at. */
    @Implements(WallpaperManager::class)
    class KeepingWallpaperManager : ShadowWallpaperManager() {
        @Implementation
        override fun setBitmap(bitmap: Bitmap, rect: Rect?, allowBackup: Boolean, which: Int): Int =
            super.setBitmap(bitmap.copy(Bitmap.Config.ARGB_8888, false), rect, allowBackup, which)
    }

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val repo get() = MediaRepository.getInstance(app)
    private val wm get() = WallpaperManager.getInstance(app)
    private val colors = HashMap<String, Int>()

    @Before fun licensed() {
        SettingsStore(app, "main").licenseUntil = System.currentTimeMillis() + 86_400_000L
        MediaRepository.drop("main")
    }

    private fun solid(color: Int, side: Int = 8) = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    private fun image(name: String, color: Int) {
        val f = File(app.filesDir, "$name.png")
        f.outputStream().use { solid(color).compress(Bitmap.CompressFormat.PNG, 100, it) }
        colors[repo.addExistingFile(f, MediaType.IMAGE, name, null)!!.id] = color
    }

    private fun home(): Int? = shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM)?.getPixel(0, 0)

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Settings' switch: WallpaperHelper.startRotate, then the service it asked for. */
    private var service: ServiceController<WallpaperRotateService>? = null

    @After fun destroy() { service?.destroy() }

    private fun startRotation(): WallpaperRotateService {
        WallpaperHelper.startRotate(app)
        service = Robolectric.buildService(WallpaperRotateService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        return service!!.get()
    }

    /** The next image is due once the service has scheduled it. */
    private fun scheduled() = shadowOf(Looper.getMainLooper()).nextScheduledTaskTime != Duration.ZERO

    @Test fun setsEachLibraryImageInTurnAndRestoresTheOriginalWhenStopped() {
        wm.setBitmap(solid(Color.GREEN, 200), null, true, WallpaperManager.FLAG_SYSTEM)
        image("red", Color.RED)
        image("blue", Color.BLUE)
        val order = repo.getByType(MediaType.IMAGE).map { colors.getValue(it.id) }

        val service = startRotation()
        assertTrue(WallpaperRotateService.running.value)
        waitFor("first image") { home() == order[0] && scheduled() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(SettingsStore(app).wallpaperIntervalSec.toLong()))
        waitFor("second image") { home() == order[1] }

        WallpaperHelper.stopRotate(app)
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        waitFor("original restored") { home() == Color.GREEN }
        assertFalse(WallpaperRotateService.running.value)
    }

    @Test fun withNoImageTheServiceStopsAndLeavesTheWallpaper() {
        wm.setBitmap(solid(Color.GREEN), null, true, WallpaperManager.FLAG_SYSTEM)
        startRotation()
        waitFor("stopped") { !WallpaperRotateService.running.value }
        assertEquals(Color.GREEN, home())
    }

    @Test fun bootStartsRotationOnlyWhenTheSettingIsOnAndImagesExist() {
        fun boot(): Intent? {
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(app).nextStartedService
        }
        SettingsStore(app).wallpaperRotate = true
        assertNull(boot())
        image("red", Color.RED)
        SettingsStore(app).wallpaperRotate = false
        assertNull(boot())
        SettingsStore(app).wallpaperRotate = true
        val started = boot()!!
        assertEquals(WallpaperRotateService::class.java.name, started.component!!.className)
        assertEquals("com.torrivio.player.action.WALLPAPER_START", started.action)
    }
}
