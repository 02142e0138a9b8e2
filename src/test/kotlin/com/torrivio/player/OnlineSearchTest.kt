package com.torrivio.player

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.MediaType
import com.torrivio.player.data.SettingsStore
import com.torrivio.player.stubs.LicenseServerStub
import com.torrivio.player.stubs.OnlineSearchStub
import com.torrivio.player.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import androidx.compose.ui.test.ExperimentalTestApi
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Issue 13: online song search and audiobook search from the import dialog, downloaded into 音乐 / 小说. */
@RunWith(RobolectricTestRunner::class)
class OnlineSearchTest {
    /**
     * Runs effects on the main dispatcher, as the app does.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(Dispatchers.Main)

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun setUp() {
        val dir = File(context.cacheDir, "catalogue").apply { mkdirs() }
        // A JPEG start marker followed by zeros, 1202 bytes in all.
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte()) + ByteArray(1200)
        listOf("moon1.jpg", "moon2.jpg", "xiyou.jpg").forEach { File(dir, it).writeBytes(jpeg) }
        // Each audio file is 2048 bytes, which the import test checks after download.
        listOf("moon1.mp3", "moon2.mp3", "tonghua.mp3", "xiyou01.mp3").forEach { File(dir, it).writeBytes(ByteArray(2048) { i -> i.toByte() }) }
        // Columns are file, title, artist, duration in seconds and cover. For example, 205 s is
        // shown as 3:25 and 287 s as 4:47.
        File(dir, "songs.tsv").writeText(
            "moon1.mp3\t月亮代表我的心\t邓丽君\t205\tmoon1.jpg\n" +
                "moon2.mp3\t弯弯的月亮\t刘欢\t287\tmoon2.jpg\n" +
                "tonghua.mp3\t童话\t光良\t246\tmoon1.jpg\n",
        )
        // 3725 s is shown as 1:02:05.
        File(dir, "books.tsv").writeText("xiyou01.mp3\t西游记\t吴承恩\t3725\txiyou.jpg\n")
        OnlineSearchStub.install(dir)
        LicenseServerStub.install()
        StubServer.start()
        MediaRepository.drop("main")
        SettingsStore(context, "main").licenseUntil = System.currentTimeMillis() + 86_400_000L
    }

    @After fun tearDown() {
        if (::scenario.isInitialized) scenario.close()
        StubServer.stop()
    }

    /** Starts on [tab], opens 导入 and its [entry], and searches for [q]. */
    private fun search(tab: MediaType, entry: String, q: String, done: String) {
        SettingsStore(context, "main").lastTabType = tab.name
        scenario = ActivityScenario.launch(Intent(context, MainActivity::class.java))
        rule.onNodeWithTag(MainActivityControlTestTags.Action.Import, useUnmergedTree = true).performClick()
        rule.onNodeWithText(entry).performClick()
        rule.onNode(hasSetTextAction()).performTextInput(q)
        rule.onNodeWithText("搜索").performClick()
        // done is the text the dialog shows once a search has ended, with or without results.
        rule.waitUntil(10_000) { done in rule.texts() }
    }

    private fun awaitToast(): String {
        // Waits for any toast, so the assertion afterwards sees its text.
        rule.waitUntil(10_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun repo() = MediaRepository.getInstance(context)

    @Test fun songSearchFindsBothMoonSongsAndImportsOneIntoMusic() {
        search(MediaType.MUSIC, "搜索歌曲", "月亮", "点一首即可下载")
        val shown = rule.texts()
        // The third song shares a cover but not the query word, so it must not match.
        assertTrue(shown.toString(), "月亮代表我的心" in shown && "弯弯的月亮" in shown && "童话" !in shown)
        assertTrue(shown.toString(), shown.any { it.startsWith("邓丽君  ·  3:25") } && shown.any { it.startsWith("刘欢  ·  4:47") })
        rule.onNodeWithText("弯弯的月亮").performClick()
        assertEquals("已保存到音乐", awaitToast())
        rule.waitForIdle()
        // A saved download closes the dialog.
        assertTrue("搜索歌曲" !in rule.texts())
        val song = repo().getByType(MediaType.MUSIC).single()
        // The duration in seconds is stored in ms: 287 becomes 287000.
        assertEquals(listOf("弯弯的月亮", "刘欢", "287000"), listOf(song.title, song.artist, song.durationMs.toString()))
        assertEquals(2048L, File(song.uri.path!!).length())
        assertEquals("file", song.coverUri?.scheme)
        rule.onNodeWithText("弯弯的月亮").assertExists()
    }

    @Test fun songSearchWithoutMatchSaysSo() {
        search(MediaType.MUSIC, "搜索歌曲", "不存在的歌", "没有找到，换个歌名再试")
    }

    @Test fun blankQueryDoesNotSearch() {
        SettingsStore(context, "main").lastTabType = MediaType.MUSIC.name
        scenario = ActivityScenario.launch(Intent(context, MainActivity::class.java))
        rule.onNodeWithTag(MainActivityControlTestTags.Action.Import, useUnmergedTree = true).performClick()
        rule.onNodeWithText("搜索歌曲").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        rule.onNode(hasSetTextAction()).performImeAction()
        // Real time for a search to start had the blank query been sent. The hint still showing
        // means none ran.
        Thread.sleep(500)
        rule.waitForIdle()
        assertTrue(rule.texts().toString(), "输入歌名，搜索站上的歌曲" in rule.texts())
    }

    @Test fun bookSearchImportsAnAudiobookIntoNovels() {
        search(MediaType.NOVEL, "搜索有声书", "西游", "点一本即可下载音频")
        assertTrue(rule.texts().toString(), "吴承恩  ·  1:02:05" in rule.texts())
        rule.onNodeWithText("西游记").performClick()
        assertEquals("已保存到有声小说", awaitToast())
        val book = repo().getByType(MediaType.NOVEL).single()
        assertEquals(listOf("西游记", "吴承恩"), listOf(book.title, book.artist))
        assertTrue(book.uri.path!!.endsWith(".mp3"))
    }

    @Test fun audioHostDownKeepsTheDialogWithTheDownloadError() {
        // The audio host answers 503 with an empty body, so every download fails.
        StubServer.register("audio-ssl.itunes.apple.com") { StubServer.reply(it, 503, "text/plain", ByteArray(0)) }
        search(MediaType.MUSIC, "搜索歌曲", "月亮", "点一首即可下载")
        rule.onNodeWithText("月亮代表我的心").performClick()
        assertEquals("下载失败，换一首或检查网络", awaitToast())
        rule.waitForIdle()
        // After a failed download the dialog stays open for another pick.
        assertTrue("搜索歌曲" in rule.texts())
        assertEquals(0, repo().getByType(MediaType.MUSIC).size)
    }
}
