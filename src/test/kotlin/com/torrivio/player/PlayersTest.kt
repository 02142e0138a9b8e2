package com.torrivio.player

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Crop
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.Mp4Muxer
import androidx.test.core.app.ApplicationProvider
import com.torrivio.player.data.AppSpace
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.MediaType
import com.torrivio.player.data.SettingsStore
import com.torrivio.player.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.CountDownLatch

/** The intent MainActivity.openItem builds for VIDEO / DOUYIN / PARSE items. */
private fun playerIntent(ctx: Context, list: List<LocalMedia>, media: LocalMedia) = Intent(ctx, PlayerActivity::class.java).apply {
    // ids, playlist and titles are parallel lists in the same order.
    putStringArrayListExtra("ids", ArrayList(list.map { it.id }))
    putStringArrayListExtra("playlist", ArrayList(list.map { it.uri.toString() }))
    putStringArrayListExtra("titles", ArrayList(list.map { it.title }))
    // Falls back to index 0 when media is not in the list.
    putExtra("index", list.indexOfFirst { it.id == media.id }.coerceAtLeast(0))
    putExtra("title", media.title)
}

/** Issue 4: video player and feed, slideshow, video editor, started from their intents. */
@RunWith(RobolectricTestRunner::class)
class PlayersTest {
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val repo get() = MediaRepository.getInstance(ctx)
    private val settings get() = SettingsStore(ctx)

    @Before fun licensed() {
        SettingsStore(ctx, "main").licenseUntil = System.currentTimeMillis() + 86_400_000L
        MediaRepository.drop("main")   // a fresh app per test
        // Compose's main dispatcher outlives Robolectric's reset of the main looper between tests: a
        // dispatch left pending by the previous test would block every later one.
        val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
            AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(d, false)
        }
    }

    /** A 4 s H.264 mp4 (16x16, one key frame a second), with an AAC track if [audio], written
     *  with media3's muxer. */
    private fun video(name: String, audio: Boolean = false): File {
        val f = File(File(ctx.filesDir, AppSpace.mediaDir).apply { mkdirs() }, "$name.mp4")
        // The start code placed before each NAL unit.
        val sc = byteArrayOf(0, 0, 0, 1)
        val sps = sc + byteArrayOf(0x67, 0x42, 0xC0.toByte(), 0x0A, 0xDA.toByte(), 0x79)
        val pps = sc + byteArrayOf(0x68, 0xCE.toByte(), 0x3C, 0x80.toByte())
        FileOutputStream(f).use { out ->
            val m = Mp4Muxer.Builder(out).build()
            val t = m.addTrack(Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setWidth(16).setHeight(16)
                .setInitializationData(listOf(sps, pps)).build())
            for (i in 0..3) {
                val s = sc + byteArrayOf(0x65, 0x88.toByte()) + ByteArray(1200) { (it % 7 + 1).toByte() }
                // Timestamps are in microseconds: four key frames at 0, 1, 2 and 3 s.
                m.writeSampleData(t, ByteBuffer.wrap(s), BufferInfo(i * 1_000_000L, s.size, C.BUFFER_FLAG_KEY_FRAME))
            }
            if (audio) {
                val a = m.addTrack(Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).setSampleRate(44_100).setChannelCount(2)
                    .setInitializationData(listOf(byteArrayOf(0x12, 0x10))).build())
                // 4 * 44_100 / 1024 = 172 AAC frames of 1024 samples each.
                for (i in 0 until 4 * 44_100 / 1024) {
                    // Frame i starts at i * 1024 * 1_000_000 / 44_100 µs. For example, frame 1
                    // starts at 23219 µs.
                    m.writeSampleData(a, ByteBuffer.wrap(ByteArray(64) { 1 }), BufferInfo(i * 1024 * 1_000_000L / 44_100, 64, C.BUFFER_FLAG_KEY_FRAME))
                }
            }
            m.close()
        }
        return f
    }

    /**
     * The !! fails the test right away if the file cannot be added.
     */
    private fun add(name: String, type: MediaType = MediaType.VIDEO) = repo.addExistingFile(video(name), type, name, null)!!

    private fun playerIntent(list: List<LocalMedia>, media: LocalMedia) = playerIntent(ctx, list, media)

    // The screens run on the real main dispatcher; time moves only as the test idles the main looper.
    private fun idle(ms: Long = 20) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The deadline is wall-clock time. Each round idles 20 ms of looper time and sleeps 5 ms for
     * real.
     */
    private fun until(ms: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle(); Thread.sleep(5)
        }
    }

    /**
     * A depth-first search for the first view that is a Compose root.
     */
    private fun root(v: View): View? = if (v is RootForTest) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    /**
     * The unmerged tree, so every text node is listed on its own.
     */
    private fun nodes(a: Activity) = (root(a.window.decorView) as RootForTest).semanticsOwner.getAllSemanticsNodes(false)

    private fun texts(a: Activity): List<String> =
        nodes(a).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() }

    /** Down at the first point, moves through the rest, up at the last (a tap's down and up back to back). */
    private fun touch(a: Activity, pts: List<Offset>) {
        val v = root(a.window.decorView)!!
        // One down time is shared by every event of the gesture.
        val t0 = SystemClock.uptimeMillis()
        pts.forEachIndexed { i, p ->
            val act = if (i == 0) MotionEvent.ACTION_DOWN else if (i == pts.lastIndex) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            v.dispatchTouchEvent(MotionEvent.obtain(t0, SystemClock.uptimeMillis(), act, p.x, p.y, 0))
            // 16 ms of looper time between moves, about one frame, so the gesture sees motion over
            // time.
            if (act == MotionEvent.ACTION_MOVE) idle(16)
        }
        idle(50)
    }

    private fun tap(a: Activity) = root(a.window.decorView)!!.let { Offset(it.width / 2f, it.height / 2f).let { m -> touch(a, listOf(m, m)) } }

    /** Clicks the button that shows [text], through its click action. */
    private fun click(a: Activity, text: String) {
        // The merged tree, so a button's text and its click action sit on the same node.
        val n = (root(a.window.decorView) as RootForTest).semanticsOwner.getAllSemanticsNodes(true)
            .first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true && n.config.contains(SemanticsActions.OnClick) }
        // Invokes the action directly, without hit testing.
        n.config[SemanticsActions.OnClick].action!!.invoke()
        idle(50)
    }

    private fun swipe(a: Activity, up: Boolean) {
        val v = root(a.window.decorView)!!
        val x = v.width / 2f; val h = v.height.toFloat()
        // 11 points from 75 % to 25 % of the height in 5 % steps, reversed for a downward swipe.
        val ys = (0..10).map { h * (0.75f - 0.05f * it) }.let { if (up) it else it.reversed() }
        touch(a, ys.map { Offset(x, it) })
    }

    @Test fun playerPlaysTheListMovesBothWaysAndResumesASavedPosition() {
        val a = add("a"); val b = add("b")
        // setup() runs create, start and resume.
        val c = Robolectric.buildActivity(PlayerActivity::class.java, playerIntent(listOf(a, b), a)).setup()
        val p = c.get().player!!
        until { p.playbackState == androidx.media3.common.Player.STATE_READY }
        assertEquals(a.id, p.currentMediaItem?.mediaId)
        assertEquals(2, p.mediaItemCount)
        // A vertical swipe in the middle third goes to the next item, the other way back.
        swipe(c.get(), up = true)
        until { p.currentMediaItem?.mediaId == b.id }
        // Moving to an item records it as the place to resume.
        assertEquals(b.id, settings.lastResumeId(MediaType.VIDEO))
        swipe(c.get(), up = false)
        until { p.currentMediaItem?.mediaId == a.id }
        p.playWhenReady = false
        p.seekTo(1500)
        // The position is saved during pause, stop and destroy.
        c.pause().stop().destroy()
        assertEquals(1500L, repo.getById(a.id)!!.lastPosition)
        val again = Robolectric.buildActivity(PlayerActivity::class.java, playerIntent(listOf(a, b), a)).setup()
        // A small range, because playback may run a little past the saved 1500 ms.
        assertTrue(again.get().player!!.currentPosition in 1500L..1800L)
        again.pause().stop().destroy()
    }

    @Test fun aVideoThatCannotPlaySaysSoAndSwipingBackPlaysTheOther() {
        val a = add("a"); val b = add("b")
        // The second item's file is gone, so it fails when reached.
        File(b.uri.path!!).delete()
        val c = Robolectric.buildActivity(PlayerActivity::class.java, playerIntent(listOf(a, b), a)).setup()
        val p = c.get().player!!
        until { p.playbackState == androidx.media3.common.Player.STATE_READY }
        swipe(c.get(), up = true)
        until { p.playerError != null && "无法播放" in texts(c.get()) }
        swipe(c.get(), up = false)
        until { p.currentMediaItem?.mediaId == a.id && p.playbackState == androidx.media3.common.Player.STATE_READY }
        // The error text clears once a playable item is shown.
        assertTrue("无法播放" !in texts(c.get()))
        c.pause().stop().destroy()
    }

    @Test fun deleteRemovesTheItemAndPlaysTheNext() {
        val a = add("a"); val b = add("b")
        val c = Robolectric.buildActivity(PlayerActivity::class.java, playerIntent(listOf(a, b), a)).setup()
        val p = c.get().player!!
        until { p.playbackState == androidx.media3.common.Player.STATE_READY }
        p.playWhenReady = false   // paused (as a tap does): the bar shows 删除 / 返回
        until { "删除" in texts(c.get()) }
        click(c.get(), "删除")
        // After the delete the next item plays and the list shrinks by one.
        until { p.currentMediaItem?.mediaId == b.id }
        assertNull(repo.getById(a.id))
        assertEquals(1, p.mediaItemCount)
        assertTrue(p.playWhenReady)
        c.pause().stop().destroy()
    }

    @Test fun douyinItemOpensTheFeedAndAPauseShowsItsBar() {
        val d = add("d", MediaType.DOUYIN)
        val c = Robolectric.buildActivity(PlayerActivity::class.java, playerIntent(listOf(d), d)).setup()
        assertNull(c.get().player)   // the feed owns its own player
        until { settings.lastPlaybackType == "DOUYIN" && settings.lastResumeId(MediaType.DOUYIN) == d.id }
        // Taps again each round until the bar shows.
        until { tap(c.get()); "剪辑" in texts(c.get()) }
        assertTrue(texts(c.get()).containsAll(listOf("删除", "返回")))
        c.pause().stop().destroy()
    }

    @Config(qualifiers = "w360dp-h800dp")   // room for the whole editor
    @Test fun editorBuildsTrimAndCropAndAFailedExportLeavesNoFile() {
        val v = add("v")
        val intent = Intent(ctx, VideoEditActivity::class.java).apply {
            putExtra("uri", v.uri.toString()); putExtra("title", v.title)
            putExtra("folderId", v.folderId); putExtra("mediaId", v.id)
        }
        val c = Robolectric.buildActivity(VideoEditActivity::class.java, intent).setup()
        val act = c.get()
        // The duration is known only once the preview is prepared.
        until { (act.player?.duration ?: 0L) > 0L }
        val dur = act.player!!.duration
        // Leaving the screen pauses the preview and coming back plays it, unless the user paused it.
        c.pause(); assertFalse(act.player!!.playWhenReady)
        c.resume(); assertTrue(act.player!!.playWhenReady)
        act.player!!.pause(); c.pause().resume(); assertFalse(act.player!!.playWhenReady)
        // A range of 0.25..0.75 trims to the middle half of the duration.
        val clip = buildClippedItem(act, v.uri, mutableStateOf(0.25f..0.75f)).clippingConfiguration
        assertEquals(dur / 4, clip.startPositionMs)
        assertEquals(dur * 3 / 4, clip.endPositionMs)
        // The 1:1 preset on a 16:9 frame keeps the centred square: a single Crop to 900x900 of 1600x900.
        val e = fitRatio(16, 9, 1f).map { mutableFloatStateOf(it) }
        val fx = buildVideoEffects(e[0], e[1], e[2], e[3], mutableStateOf("1:1"))
        val size = (fx.single() as Crop).configure(1600, 900)
        assertEquals(900, size.width); assertEquals(900, size.height)
        assertTrue(buildVideoEffects(e[0], e[1], e[2], e[3], mutableStateOf("原比例")).isEmpty())
        // Export with that crop: no codec here, so Transformer reports an error.
        val before = File(ctx.filesDir, AppSpace.mediaDir).list()!!.toSet()
        click(act, "1:1")
        click(act, "另存")
        until(30_000) { texts(act).any { it.startsWith("导出失败：") } }
        assertEquals(before, File(ctx.filesDir, AppSpace.mediaDir).list()!!.toSet())
        c.pause().stop().destroy()
    }

    @Config(qualifiers = "w360dp-h800dp")
    @Test fun musicOnlyExportSavesTheSoundAndTheEditorStaysReady() {
        val v = repo.addExistingFile(video("v", audio = true), MediaType.VIDEO, "v", null)!!
        val intent = Intent(ctx, VideoEditActivity::class.java).apply {
            putExtra("uri", v.uri.toString()); putExtra("title", v.title); putExtra("mediaId", v.id)
        }
        val c = Robolectric.buildActivity(VideoEditActivity::class.java, intent).setup()
        val act = c.get()
        until { (act.player?.duration ?: 0L) > 0L }
        // The AAC track is copied as it is (no codec needed), twice: the editor stays ready.
        repeat(2) { n ->
            click(act, "仅导出音乐")
            // The count rises by one with each export, so the second export is checked too.
            until(30_000) { repo.media.value.count { it.type == MediaType.MUSIC } == n + 1 }
            until { "音乐已保存到音乐" in texts(act) }
        }
        // The sound is saved under the source title plus a suffix.
        assertEquals("v_音乐", repo.media.value.first { it.type == MediaType.MUSIC }.title)
        c.pause().stop().destroy()
    }
}

/** The slideshow has no player, so it runs on the compose test clock. */
@RunWith(RobolectricTestRunner::class)
class GallerySlideshowTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun slideshowAdvancesOnTheIntervalAndATapPausesIt() {
        val ctx: Context = ApplicationProvider.getApplicationContext()
        SettingsStore(ctx, "main").licenseUntil = System.currentTimeMillis() + 86_400_000L
        MediaRepository.drop("main")
        val settings = SettingsStore(ctx)
        settings.slideshowIntervalSec = 2
        settings.kenBurns = false
        val imgs = (1..3).map { i ->
            val f = File(ctx.filesDir, "p$i.png")
            FileOutputStream(f).use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            MediaRepository.getInstance(ctx).addExistingFile(f, MediaType.IMAGE, "p$i", null)!!
        }
        val intent = Intent(ctx, GalleryActivity::class.java).apply {
            putStringArrayListExtra("playlist", ArrayList(imgs.map { it.uri.toString() }))
            putStringArrayListExtra("titles", ArrayList(imgs.map { it.title }))
            putStringArrayListExtra("ids", ArrayList(imgs.map { it.id }))
            putExtra("index", 0)
        }
        // The test clock moves only through the advanceTimeBy calls below.
        rule.mainClock.autoAdvance = false
        ActivityScenario.launch<GalleryActivity>(intent).use {
            rule.waitForIdle()   // composed, so the slideshow's delay starts at 0 on the test clock
            rule.mainClock.advanceTimeBy(100)
            // 100 ms in, the first image is the resume point.
            assertEquals(imgs[0].id, settings.lastResumeId(MediaType.IMAGE))
            // At 2100 ms, one 2 s interval has passed, so the second image is shown.
            rule.mainClock.advanceTimeBy(2_000)
            assertEquals(imgs[1].id, settings.lastResumeId(MediaType.IMAGE))
            rule.onRoot().performClick()
            rule.mainClock.advanceTimeBy(500)   // past the double-tap timeout
            rule.onNodeWithText("删除").assertExists()
            // While paused, 5 s (two and a half intervals) must not advance the slideshow.
            rule.mainClock.advanceTimeBy(5_000)
            assertEquals(imgs[1].id, settings.lastResumeId(MediaType.IMAGE))
        }
    }
}

/** A download's spinner never settles, so the feed's download runs on the compose test clock too. */
@RunWith(RobolectricTestRunner::class)
class FeedDownloadTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun swipingAwayFromADownloadClearsItsOverlay() {
        val ctx: Context = ApplicationProvider.getApplicationContext()
        SettingsStore(ctx, "main").licenseUntil = System.currentTimeMillis() + 86_400_000L
        MediaRepository.drop("main")
        val repo = MediaRepository.getInstance(ctx)
        // The latch holds the stubbed page reply until the finally block releases it.
        val gate = CountDownLatch(1)
        StubServer.register("www.iesdouyin.com") { ex -> gate.await(); StubServer.reply(ex, 404, "text/plain", ByteArray(0)) }
        StubServer.start()
        // Not local yet: the feed downloads it from its page, which holds the answer back.
        val far = repo.upsertDouyin("111", "远", Uri.fromFile(File(ctx.filesDir, "none.mp4")), null, null)
        // This item is local, so swiping to it plays without a download.
        val near = repo.addExistingFile(File(ctx.filesDir, "d.mp4").apply { writeBytes(ByteArray(2048)) }, MediaType.DOUYIN, "近", null)!!
        val intent = playerIntent(ctx, listOf(far, near), far)
        fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        fun until(cond: () -> Boolean) {
            // At most 500 steps of 50 ms on the test clock, 25 s in all.
            repeat(500) { if (cond()) return; rule.mainClock.advanceTimeBy(50); Thread.sleep(10) }
            check(cond()) { "timed out" }
        }
        rule.mainClock.autoAdvance = false
        try {
            ActivityScenario.launch<PlayerActivity>(intent).use {
                until { shown("正在下载到本地…") }
                rule.onRoot().performTouchInput { swipeUp() }
                until { SettingsStore(ctx).lastResumeId(MediaType.DOUYIN) == near.id }
                until { !shown("正在下载到本地…") }
            }
        } finally {
            // Released before stop, so the blocked handler can finish.
            gate.countDown()
            StubServer.stop()
        }
    }
}
