package com.torrivio.player

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.torrivio.player.data.AppSpace
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.LyricsStore
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.MediaType
import com.torrivio.player.data.SettingsStore
import com.torrivio.player.stubs.LyricsStub
import com.torrivio.player.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Issue 5: the music player, its service, play mode and lyrics. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class MusicTest {
    /**
     * An empty rule, because each test launches its own activity through ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MusicActivity>? = null
    /**
     * The service is built by hand so that the test drives its lifecycle. end() destroys it.
     */
    private var service: ServiceController<PlaybackService>? = null

    @Before fun licence() {
        SettingsStore(app, "main").licenseUntil = System.currentTimeMillis() + 86_400_000L
    }

    @After fun end() {
        // Calls are null-safe because not every test opens the player or starts the stub server.
        scenario?.close(); service?.destroy(); StubServer.stop()
    }

    /** An MPEG-1 layer III file (128 kbit/s, 44.1 kHz, silent frames) of about [seconds] s. */
    private fun mp3(name: String, seconds: Int = 10): File = tmp.newFile(name).apply {
        // A 417-byte frame is one 128 kbit/s frame. The rest of the frame stays zero, which makes
        // it silent.
        val frame = ByteArray(417).also { it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x90.toByte(); it[3] = 0x44 }
        // 128 kbit/s is 16_000 bytes a second. For 10 s that is 160_000 / 417 = 383 frames, plus 1
        // so the file never falls short: 384.
        outputStream().use { out -> repeat(seconds * 16_000 / 417 + 1) { out.write(frame) } }
    }

    private fun add(file: File, type: MediaType, title: String): LocalMedia =
        MediaRepository.getInstance(app).addExistingFile(file, type, title, null)!!

    /** Lets the player's threads run: Robolectric's clock moves only when told. */
    private fun waitFor(what: String, cond: () -> Boolean) {
        // 400 rounds of 20 ms give 8 s of looper time.
        repeat(400) {
            if (cond()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // The real sleep gives the player's own threads time to run between looper steps.
            Thread.sleep(5)
        }
        // The failure message carries the texts on screen, or null when the tree cannot be read.
        throw AssertionError("timed out: $what " + runCatching { rule.texts() }.getOrNull())
    }

    /** MainActivity.openItem builds the intent; the test plays the parts Android would. */
    private fun open(media: LocalMedia, list: List<LocalMedia>): Intent {
        val main = Robolectric.buildActivity(MainActivity::class.java).get()
        main.openItem(media, list)
        // Under Robolectric the start is only recorded, so the test takes the intent and launches
        // it itself.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(MusicActivity::class.java.name, intent.component?.className)
        scenario = ActivityScenario.launch(intent)
        // The intent the activity sent to the service is replayed as start id 1.
        service = Robolectric.buildService(PlaybackService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitFor("playing") { PlaybackService.state.value.playing }
        rule.waitForIdle()
        return intent
    }

    /**
     * Throws when the service holds no player.
     */
    private val player: Player get() = PlaybackService.player.value!!

    private fun slideTo(ms: Float) {
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(ms) }
        // A 500 ms tolerance, because playback keeps moving after the seek.
        waitFor("seek") { kotlin.math.abs(player.currentPosition - ms.toLong()) < 500 }
        rule.waitForIdle()
    }

    @Test fun playsTheListNextAndSliderSeek() {
        val a = add(mp3("a.mp3"), MediaType.MUSIC, "第一首")
        val b = add(mp3("b.mp3"), MediaType.MUSIC, "第二首")
        open(a, listOf(a, b))
        assertEquals("第一首", PlaybackService.state.value.title)
        assertTrue("1 / 2" in rule.texts())
        assertTrue("第一首" in rule.texts())
        rule.onNodeWithContentDescription("下一首").performClick()
        waitFor("next") { player.currentMediaItemIndex == 1 }
        rule.waitForIdle()
        assertTrue("2 / 2" in rule.texts())
        assertTrue("第二首" in rule.texts())
        slideTo(6_000f)
        assertEquals(1, player.currentMediaItemIndex)
        assertEquals("MUSIC", SettingsStore(app).lastPlaybackType)
    }

    @Test fun afterASongThatCannotPlayTheButtonsPlayWhereTheyLand() {
        val a = add(mp3("a.mp3"), MediaType.MUSIC, "好")
        val b = add(mp3("b.mp3"), MediaType.MUSIC, "坏")
        val gone = File(b.uri.path!!)
        // The bytes are kept so the file can be written back later in the test.
        val bytes = gone.readBytes().also { gone.delete() }
        open(a, listOf(a, b))
        rule.onNodeWithContentDescription("下一首").performClick()
        waitFor("error") { player.playerError != null }
        assertEquals("无法播放该音频", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithContentDescription("上一首").performClick()
        // "Previous" must leave the error and play the first song again.
        waitFor("the first again") { player.currentMediaItemIndex == 0 && player.isPlaying }
        rule.onNodeWithContentDescription("下一首").performClick()
        waitFor("error again") { player.playerError != null }
        // The file is back (a card put in again): the play button tries the song once more.
        gone.writeBytes(bytes)
        rule.onNodeWithContentDescription("播放").performClick()
        waitFor("the second plays") { player.currentMediaItemIndex == 1 && player.isPlaying }
    }

    @Test fun toggleActionPausesAndNowPlayingSaysSo() {
        val a = add(mp3("a.mp3"), MediaType.MUSIC, "歌")
        open(a, listOf(a))
        assertTrue(PlaybackService.state.value.active)
        // Start id 2 follows the first start command.
        service!!.withIntent(Intent(app, PlaybackService::class.java).setAction("com.torrivio.player.action.TOGGLE")).startCommand(0, 2)
        waitFor("paused") { !PlaybackService.state.value.playing }
        assertFalse(player.playWhenReady)
        assertTrue(PlaybackService.state.value.active)
        // The now-playing bar opens the screen with no extras: it shows the song already loaded.
        scenario!!.close()
        scenario = ActivityScenario.launch(Intent(app, MusicActivity::class.java))
        rule.waitForIdle()
        assertTrue(rule.texts().containsAll(listOf("歌", "1 / 1")))
        // Reopening the screen with no extras must not start the service again.
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test fun loopModeRepeatsTheSongAndIsRemembered() {
        val a = add(mp3("a.mp3", 3), MediaType.MUSIC, "一")
        val b = add(mp3("b.mp3", 3), MediaType.MUSIC, "二")
        open(a, listOf(a, b))
        // Two taps cycle the mode from sequential through shuffle to single-song loop.
        rule.onNodeWithText("顺序播放").performClick()
        rule.onNodeWithText("随机播放").performClick()
        rule.onNodeWithText("单曲循环").assertExists()
        // The mode is saved in the current app space.
        assertEquals("loop", SettingsStore(app, AppSpace.current).musicPlayMode)
        // 2.5 s into a 3 s song, close to the end.
        slideTo(2_500f)
        // Past the end of a 3 s song: it starts again instead of moving on.
        waitFor("repeat") { player.currentPosition < 1_000 }
        assertEquals(0, player.currentMediaItemIndex)
        // A new playlist keeps the mode.
        scenario!!.close(); service!!.destroy()
        open(b, listOf(a, b))
        assertEquals(Player.REPEAT_MODE_ONE, player.repeatMode)
        assertTrue("单曲循环" in rule.texts())
    }

    @Test fun missingLyricsComeFromTheLyricSitesAndFollowThePosition() {
        val lrc = tmp.newFolder("lrc")
        // The first line, at 00:00, is a credit line. The header tags must not become lyric lines.
        File(lrc, "夜歌.lrc").writeText("[ti:夜歌]\n[ar:晚风乐队]\n[length:00:10]\n[00:00.00]作词：晚风\n[00:01.00]第一句\n[00:04.00]第二句\n[00:07.00]第三句\n")
        // A decoy with another title and artist. Its lines must never be shown.
        File(lrc, "别的歌.lrc").writeText("[ti:别的歌]\n[ar:某人]\n[00:01.00]不是这首\n[00:02.00]也不是\n")
        LyricsStub.install(lrc)
        StubServer.start()
        val song = add(mp3("night.mp3"), MediaType.MUSIC, "晚风乐队 - 夜歌")
        open(song, listOf(song))
        waitFor("lyrics") { rule.waitForIdle(); "第二句" in rule.texts() }
        assertFalse("不是这首" in rule.texts())
        // Fetched lyrics are saved beside the media as <id>.lrc.
        assertTrue(File(File(app.filesDir, AppSpace.mediaDir), "${song.id}.lrc").isFile)
        // Read back from the saved file, the line at 0 is still there.
        assertEquals("作词：晚风", LyricsStore.load(app, song).first().text)
        slideTo(5_000f)
        // At 5 s the line that starts at 4 s is current and drawn at 18 sp. Other lines are drawn
        // at 15 sp.
        assertEquals(18.sp, fontSize("第二句"))
        assertEquals(15.sp, fontSize("第一句"))
        slideTo(8_000f)
        assertEquals(18.sp, fontSize("第三句"))
    }

    /** An mp3 behind an ID3v2.[version] tag holding [frames] (id to payload). */
    private fun tagged(name: String, version: Int, vararg frames: Pair<String, ByteArray>): File {
        // A synchsafe number uses 7 bits per byte with the top bit zero. For example, 200 becomes
        // 0, 0, 1, 0x48.
        fun synchsafe(n: Int) = byteArrayOf((n shr 21 and 0x7F).toByte(), (n shr 14 and 0x7F).toByte(), (n shr 7 and 0x7F).toByte(), (n and 0x7F).toByte())
        // A plain big-endian 32-bit size. ID3v2.3 frames use this form.
        fun plain(n: Int) = byteArrayOf((n shr 24).toByte(), (n shr 16).toByte(), (n shr 8).toByte(), n.toByte())
        // Each frame is a 4-character id, a 4-byte size, 2 flag bytes and then the payload.
        val body = frames.fold(ByteArray(0)) { acc, (id, p) -> acc + id.toByteArray() + (if (version == 4) synchsafe(p.size) else plain(p.size)) + ByteArray(2) + p }
        val mp3 = mp3("$name.raw", 1).readBytes()
        // The header is "ID3", the version, revision 0 and flags 0. The tag size is synchsafe in
        // every version.
        return tmp.newFile(name).apply { writeBytes("ID3".toByteArray() + byteArrayOf(version.toByte(), 0, 0) + synchsafe(body.size) + body + mp3) }
    }

    @Test fun embeddedLyricsAreReadFromV24UserTextAndUtf16Frames() {
        val lrc = "[00:01.00]第一句\n[00:04.00]第二句"
        // ID3 text encoding byte 3, UTF-8.
        val utf8 = byteArrayOf(3)
        // Encoding byte 1 (UTF-16 with a byte-order mark), language "eng", then the descriptor "a"
        // with its own mark and two zero bytes ending it.
        val utf16 = byteArrayOf(1, 'e'.code.toByte(), 'n'.code.toByte(), 'g'.code.toByte()) + "a".toByteArray(Charsets.UTF_16LE).let { byteArrayOf(-1, -2) + it + byteArrayOf(0, 0) }
        val files = listOf(
            // a v2.4 title frame of 200 bytes (its size synchsafe) before the lyrics
            tagged("v24.mp3", 4, "TIT2" to utf8 + ByteArray(199) { 'x'.code.toByte() }, "USLT" to utf8 + "eng".toByteArray() + byteArrayOf(0) + lrc.toByteArray()),
            // lyrics in a user text frame described as lyrics
            tagged("txxx.mp3", 3, "TXXX" to utf8 + "LYRICS".toByteArray() + byteArrayOf(0) + lrc.toByteArray()),
            // UTF-16 with the descriptor "a"
            tagged("utf16.mp3", 3, "USLT" to utf16 + byteArrayOf(-1, -2) + lrc.toByteArray(Charsets.UTF_16LE)),
        )
        // The file name is the assertion message, so a failure names the failing case.
        files.forEach { f ->
            assertEquals(f.name, listOf("第一句", "第二句"), LyricsStore.load(app, add(f, MediaType.MUSIC, f.name)).map { it.text })
        }
    }

    private fun fontSize(text: String): Any {
        val out = mutableListOf<TextLayoutResult>()
        rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(out) }
        // The size is read from the text layout's input style, so it is the size actually laid
        // out.
        return out.first().layoutInput.style.fontSize
    }

    @Test fun audioNovelOpensHereWithOnlyItsAudioSiblings() {
        val text = add(tmp.newFile("book.txt").apply { writeText("第一章 很长的故事") }, MediaType.NOVEL, "书")
        val ch1 = add(mp3("ch1.mp3"), MediaType.NOVEL, "有声一")
        val ch2 = add(mp3("ch2.mp3"), MediaType.NOVEL, "有声二")
        // The list mixes a text book with two audio chapters.
        val intent = open(ch2, listOf(text, ch1, ch2))
        // The text item is filtered out of the ids handed to the music screen.
        assertEquals(listOf(ch1.id, ch2.id), intent.getStringArrayListExtra("ids"))
        assertEquals(2, player.mediaItemCount)
        assertTrue("2 / 2" in rule.texts())
        assertEquals("有声二", PlaybackService.state.value.title)
        assertEquals("NOVEL", SettingsStore(app).lastPlaybackType)
    }
}
