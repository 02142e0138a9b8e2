package com.torrivio.player

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.torrivio.player.data.AppSpace
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.MediaType
import com.torrivio.player.data.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.charset.Charset

/** Issue 6: the novel reader (ReaderActivity) and listening through AudiobookService. */
@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val repo get() = MediaRepository.getInstance(app)

    @Before fun licensed() {
        // 86_400_000 ms is 24 hours, so the licence stays valid for the whole test.
        SettingsStore(app, "main").licenseUntil = System.currentTimeMillis() + 86_400_000L
        MediaRepository.drop("main")
    }

    private fun book(name: String, text: String, charset: Charset = Charsets.UTF_8): LocalMedia {
        val f = File(app.filesDir, name).apply { writeBytes(text.toByteArray(charset)) }
        // The title is the file name up to its first dot, so "long.txt" becomes "long". The !!
        // fails the test at once if the import returns null.
        return repo.addExistingFile(f, MediaType.NOVEL, name.substringBefore('.'), null)!!
    }

    /** The intent MainActivity.openItem builds for a text novel. */
    private fun open(m: LocalMedia) = ActivityScenario.launch<ReaderActivity>(
        Intent(app, ReaderActivity::class.java).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .putExtra("id", m.id).putExtra("title", m.title).putExtra("uri", m.uri.toString())
    )

    /**
     * Unlike an assertion, this returns false rather than throwing when nothing matches, so it can
     * be polled inside waitUntil.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun showsUtf8AndGb18030TextAndFontControlStaysIn14To36() {
        val gb = "第一章 山雨欲来。风满楼，人未归，灯火阑珊处。"
        open(book("utf8.txt", "你好，世界。这是第二句！")).use {
            rule.onNodeWithText("你好，世界。").assertExists()
            rule.onNodeWithText("这是第二句！").assertExists()
        }
        open(book("gbk.txt", gb, Charset.forName("GB18030"))).use {
            rule.onNodeWithText("第一章 山雨欲来。").assertExists()
            val settings = SettingsStore(app)
            // The size must stop at 36, and presses past that bound must not move it. The same
            // holds for 14 on the way down.
            repeat(12) { rule.onNodeWithText("A＋").performClick() }
            assertEquals(36f, settings.novelFontSp)
            rule.onNodeWithText("36").assertExists()
            repeat(15) { rule.onNodeWithText("A－").performClick() }
            assertEquals(14f, settings.novelFontSp)
        }
    }

    @Test fun fb2InlineMarkupAndRtfEncodedTextAreShown() {
        val fb2 = "<?xml version=\"1.0\" encoding=\"utf-8\"?><FictionBook><body><section>" +
            "<p>风起了，<emphasis>雨很大</emphasis>，人未归。</p></section></body></FictionBook>"
        open(book("b.fb2", fb2)).use {
            // Matched as a substring: the emphasised words are expected inside their paragraph's
            // text, neither dropped nor split off.
            rule.onNodeWithText("雨很大", substring = true).assertExists()
            rule.onNodeWithText("人未归", substring = true).assertExists()
        }
        // GBK bytes as \'hh escapes and a \uN character with its fallback
        open(book("b.rtf", """{\rtf1\ansi\ansicpg936 \pard\partightenfactor0 \'c4\'e3\'ba\'c3\u19990?\u30028?。\par}""")).use {
            rule.onNodeWithText("你好世界", substring = true).assertExists()
            // \partightenfactor0 begins with \par. The whole control word must be consumed,
            // leaving no "tightenfactor" text behind.
            rule.onNodeWithText("tightenfactor", substring = true).assertDoesNotExist()
        }
    }

    @Test fun aBookInThePrivacySpaceKeepsItsListeningProgress() {
        // The service is created before the vault is entered. The progress must still land in the
        // vault's repository.
        val service = Robolectric.buildService(AudiobookService::class.java).create()   // started in the main space
        MediaRepository.drop("vault")
        AppSpace.enter("vault")
        try {
            val m = book("v.txt", "第一句。第二句。")
            val load = Intent(app, AudiobookService::class.java).setAction(AudiobookService.ACTION_LOAD)
                .putExtra(AudiobookService.EXTRA_ID, m.id).putExtra(AudiobookService.EXTRA_URI, m.uri.toString())
            service.get().onStartCommand(load, 0, 1)
            // No screen here: the main looper runs the loaded text in as the test idles it.
            val end = System.currentTimeMillis() + 10_000
            while (AudiobookService.state.value.total != 2 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
            }
            // NEXT moves from chunk 0 to chunk 1 and stores that index as the item's lastPosition.
            service.get().onStartCommand(Intent(app, AudiobookService::class.java).setAction(AudiobookService.ACTION_NEXT), 0, 2)
            // repo is a getter, so this lookup runs while the vault is still current.
            assertEquals(1L, repo.getById(m.id)!!.lastPosition)
        } finally {
            service.destroy()
            // Restores the main space even when an assertion fails, so the next test does not
            // start in the vault.
            AppSpace.enter("main")
        }
    }

    @Test fun listeningLoadsTheBookNextSavesTheChunkAndReopeningStartsThere() {
        // 80 one-sentence chunks; the counter reads "1/80" and then "2/80".
        val sentences = (1..80).map { "第${it}句。" }
        val m = book("long.txt", sentences.joinToString(""))
        open(m).use {
            rule.onNodeWithText("第1句。").assertExists()
            rule.onNodeWithText("听书").performClick()
            val load = shadowOf(app).nextStartedService
            assertEquals(AudiobookService.ACTION_LOAD, load.action)
            // The shadow only records the start request. The service is built and run here from
            // that recorded intent.
            val service = Robolectric.buildService(AudiobookService::class.java, load).create().startCommand(0, 1)
            rule.waitUntil(10_000) { shown("1/80") }
            assertEquals("第1句。", AudiobookService.state.value.preview)
            assertEquals(80, AudiobookService.state.value.total)

            rule.onNodeWithText("下一章").performClick()
            val next = shadowOf(app).nextStartedService
            assertEquals(AudiobookService.ACTION_NEXT, next.action)
            service.get().onStartCommand(next, 0, 2)
            rule.waitUntil(10_000) { shown("2/80") }
            assertEquals("第2句。", AudiobookService.state.value.preview)
            // lastPosition is a 0-based chunk index, so the second chunk is saved as 1.
            assertEquals(1L, repo.getById(m.id)!!.lastPosition)
            service.destroy()
        }
        // Reopened, the reader starts at the saved chunk: the first one is scrolled away.
        open(m).use {
            rule.onNodeWithText("第2句。").assertExists()
            rule.onNodeWithText("第1句。").assertDoesNotExist()
        }
    }
}
