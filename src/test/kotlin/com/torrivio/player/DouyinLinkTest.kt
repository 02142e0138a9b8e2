package com.torrivio.player

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.MediaType
import com.torrivio.player.data.SettingsStore
import com.torrivio.player.data.isLocalFile
import com.torrivio.player.stubs.LicenseServerStub
import com.torrivio.player.stubs.StubServer
import com.torrivio.player.stubs.VideoSiteStub
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** Issue 12: Douyin share texts and web links parsed from the library's dialogs or shared into the app, saved and played. */
@RunWith(RobolectricTestRunner::class)
class DouyinLinkTest {
    /**
     * An empty rule: the screen comes from MainActivity, which start launches through
     * ActivityScenario, not from setContent.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(Dispatchers.Main)

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var sites: File
    /**
     * The link sits between share prose, so the parser has to find it inside other text. Its id
     * abc123 is the first row of douyin.tsv.
     */
    private val share = "7.99 复制打开抖音，看看【小明的作品】跳舞 https://v.douyin.com/abc123/ 复制此链接，打开Dy搜索，直接观看视频！"

    @Before fun setUp() {
        sites = File(context.cacheDir, "sites").apply { mkdirs() }
        // The download is compared byte for byte with this file, so its 3000 bytes follow a
        // pattern rather than being all alike.
        File(sites, "clip.mp4").writeBytes(ByteArray(3000) { (it % 13).toByte() })
        // The tests check only the length of the YouTube download, so it is 4000 bytes to differ
        // from the 3000-byte clip.
        File(sites, "yt.mp4").writeBytes(ByteArray(4000) { (it % 7).toByte() })
        val noise = BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB).apply { for (i in 0 until 48 * 48) setRGB(i % 48, i / 48, i * 7919) }
        listOf("cover.jpg", "a.jpg", "b.jpg", "c.jpg").forEach { ImageIO.write(noise, "jpg", File(sites, it)) }
        // Each row is link id, item id, author, title and media files. The saved item becomes
        // dy-<item id> titled "author · title". The second row, with three images, is an image
        // set.
        File(sites, "douyin.tsv").writeText("abc123\t7301\t小明\t跳舞\tclip.mp4,cover.jpg\nimg456\t7302\t小红\t风景\ta.jpg,b.jpg,c.jpg\n")
        // The second column becomes the saved title, 海边, and the fourth names the media served.
        File(sites, "youtube.tsv").writeText("abcdefghijk\t海边\t某频道\tyt.mp4\tcover.jpg\n")
        VideoSiteStub.install(sites)
        LicenseServerStub.install()
        StubServer.start()
        // Every test starts from an empty main library. textWithoutALink... asserts that nothing
        // was saved.
        MediaRepository.drop("main")
        // A licence valid for one more day (86,400,000 ms), so the app gets past the licence gate.
        SettingsStore(context, "main").licenseUntil = System.currentTimeMillis() + 86_400_000L
    }

    @After fun tearDown() {
        // Only start launches the scenario. importFromAVideoPageSavesItsMedia never does.
        if (::scenario.isInitialized) scenario.close()
        StubServer.stop()
    }

    private fun start(tab: MediaType, intent: Intent = Intent(context, MainActivity::class.java)) {
        // The app opens on the stored last tab, so the tab is written before the launch.
        SettingsStore(context, "main").lastTabType = tab.name
        scenario = ActivityScenario.launch(intent)
        rule.waitForIdle()
    }

    /** Opens the tab's dialog through 导入, enters [text] and presses [button]; returns the toast. */
    private fun parse(text: String, button: String, open: Boolean = true): String {
        // open = false types into the dialog still showing after a failed parse.
        if (open) rule.onNodeWithTag(MainActivityControlTestTags.Action.Import, useUnmergedTree = true).performClick()
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput(text)
        // This clears any earlier toast, so the wait below ends only on the toast this press
        // causes.
        ShadowToast.reset()
        // The button text is matched only inside the dialog, so a same-named control elsewhere is
        // not pressed.
        rule.onNode(hasText(button) and hasAnyAncestor(isDialog())).performClick()
        // waitForIdle inside the condition lets the parse's work and its toast advance between
        // checks.
        rule.waitUntil(10_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun repo() = MediaRepository.getInstance(context)

    @Test fun douyinVideoIsSavedUnderDouyinAndParseAndPlayOpensTheFeed() {
        start(MediaType.DOUYIN)
        assertEquals("已下载到本地", parse(share, "解析并播放"))
        val saved = repo().getByType(MediaType.DOUYIN).single()
        assertEquals(listOf("dy-7301", "小明 · 跳舞"), listOf(saved.id, saved.title))
        assertTrue(saved.isLocalFile)
        assertEquals(File(sites, "clip.mp4").readBytes().toList(), File(saved.uri.path!!).readBytes().toList())
        var open: Intent? = null
        scenario.onActivity { open = shadowOf(it).nextStartedActivity }
        assertEquals(PlayerActivity::class.java.name, open!!.component!!.className)
        assertEquals(listOf("dy-7301"), open!!.getStringArrayListExtra("ids"))
        // After 解析并播放 the dialog titled 解析抖音 has closed.
        assertTrue("解析抖音" !in rule.texts())
    }

    @Test fun douyinImageSetIsSavedUnderImages() {
        start(MediaType.DOUYIN)
        assertEquals("图集已保存 3 张到图片", parse("https://v.douyin.com/img456/", "解析"))
        val images = repo().getByType(MediaType.IMAGE)
        assertEquals(listOf("小红 · 风景 1", "小红 · 风景 2", "小红 · 风景 3"), images.map { it.title }.sorted())
        assertTrue(images.all { it.isLocalFile })
        rule.onNodeWithText("小红 · 风景 1").assertExists()
    }

    @Test fun youtubeLinkIsSavedUnderParse() {
        start(MediaType.PARSE)
        assertEquals("已下载到本地", parse("看这个 https://youtu.be/abcdefghijk?si=x", "解析"))
        val saved = repo().getByType(MediaType.PARSE).single()
        assertEquals(listOf("yt-abcdefghijk", "海边"), listOf(saved.id, saved.title))
        assertEquals(4000L, File(saved.uri.path!!).length())
    }

    @Test fun tappingAYoutubeItemWhoseStreamExpiredFetchesAFreshOneBeforePlaying() {
        // The stored stream names gone.mp4, which has no file in sites, so playing it needs a
        // fresh stream.
        repo().upsertWeb("yt-abcdefghijk", "海边", Uri.parse("https://rr1---sn-stub.googlevideo.com/videoplayback?id=gone.mp4"), null, null)
        start(MediaType.PARSE)
        rule.onNodeWithText("海边").performClick()
        var open: Intent? = null
        // The fresh stream is fetched before the player starts, so the started activity is polled
        // for.
        rule.waitUntil(10_000) { scenario.onActivity { open = shadowOf(it).nextStartedActivity }; open != null }
        val saved = repo().getById("yt-abcdefghijk")!!
        // The player gets the refreshed local uri saved in the repository, not the stored web one.
        assertEquals(listOf(saved.uri.toString()), open!!.getStringArrayListExtra("playlist"))
        assertEquals(4000L, File(saved.uri.path!!).length())
    }

    /** The feed's re-download hands importFromUrl the item's page (videoUrlToPlay), not its media. */
    @Test fun importFromAVideoPageSavesItsMedia() {
        // No activity is launched here: the repository is called directly.
        val douyin = repo().importFromUrl(com.torrivio.player.data.videoUrlToPlay("dy-7301"), null)!!
        assertEquals("小明 · 跳舞", douyin.title)
        assertEquals(3000L, File(douyin.uri.path!!).length())
        assertEquals(4000L, File(repo().importFromUrl("https://www.youtube.com/watch?v=abcdefghijk", null)!!.uri.path!!).length())
    }

    @Test fun textWithoutALinkAndAnUnknownLinkShowTheReasonAndSaveNothing() {
        start(MediaType.DOUYIN)
        assertEquals("没有找到抖音链接，请粘贴完整的分享文字", parse("复制打开抖音，看看", "解析"))
        // After a failed parse the dialog stays open (checked below), so it is not opened again.
        assertEquals("链接已失效或作品不存在", parse("https://v.douyin.com/nothing/", "解析", open = false))
        assertTrue("解析抖音" in rule.texts())
        assertEquals(emptyList<Any>(), repo().media.value)
    }

    @Test fun removedWatermarkDownloadFromTheItemMenu() {
        // Item id 7301 saves as dy-7301, the id checked at the end. The remote link's video_id is
        // the clip the stub serves.
        repo().upsertDouyin("7301", "远程", Uri.parse("https://aweme.snssdk.com/aweme/v1/play/?video_id=clip.mp4"), null, null)
        start(MediaType.DOUYIN)
        // The press is held while the main looper's clock passes the long-press timeout.
        rule.onNodeWithText("远程").performTouchInput { down(center) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The press is released through onAllNodesWithText, so the call does not fail if the
        // opened menu also shows 远程.
        rule.onAllNodesWithText("远程")[0].performTouchInput { up() }
        ShadowToast.reset()
        rule.onNodeWithText("下载无水印").performClick()
        rule.waitUntil(10_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("已下载无水印，保存在应用内", ShadowToast.getTextOfLatestToast())
        assertTrue(repo().getById("dy-7301")!!.isLocalFile)
    }

    @Test fun sharingADouyinTextOpensTheDouyinDialogFilledIn() {
        start(MediaType.VIDEO, Intent(context, MainActivity::class.java).setAction(Intent.ACTION_SEND)
            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, share))
        // The shared text is handled after launch, so the test waits for the 解析抖音 dialog.
        rule.waitUntil(5_000) { "解析抖音" in rule.texts() }
        // The shared text fills the field unchanged.
        rule.onNode(hasSetTextAction()).assert(hasText(share))
    }
}
