package com.torrivio.player

import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.torrivio.player.data.AppSpace
import com.torrivio.player.data.ImportPlan
import com.torrivio.player.data.LanShare
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.MediaType
import com.torrivio.player.data.SettingsStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlinx.coroutines.Dispatchers
import java.net.HttpURLConnection
import java.net.URL

/**
 * Issue 14: same-Wi-Fi share. One JVM is both phones: the import dialog's 同 Wi-Fi 接收 starts the
 * receiver (beacons go to 127.0.0.1, see pom's torrivio.lan.broadcast), LanSendDialog sends to it.
 */
@RunWith(RobolectricTestRunner::class)
class LanShareTest {
    // Effects and rememberCoroutineScope on the main thread, as the app's composition runs them
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)

    private val types = listOf(MediaType.VIDEO, MediaType.IMAGE, MediaType.MUSIC, MediaType.NOVEL, MediaType.DOUYIN, MediaType.PARSE)
    private val showImportDialog = mutableStateOf(false)
    private val showSend = mutableStateOf(false)
    private lateinit var repo: MediaRepository
    private lateinit var items: List<LocalMedia>

    @Before fun setUp() {
        val ctx = rule.activity
        // Sets the licence to run out 86_400_000 ms, one day, after now, so it stays valid for the
        // whole test.
        SettingsStore(ctx, "main").licenseUntil = System.currentTimeMillis() + 86_400_000L
        // Drops the cached repository for "main", so getInstance builds a new one and each test
        // starts from only the items it adds.
        MediaRepository.drop("main")
        repo = MediaRepository.getInstance(ctx)
        // The sending phone's two items, each with its thumbnail where ThumbnailStore keeps it.
        items = listOf(Triple("海边", MediaType.VIDEO, "mp4"), Triple("晚风", MediaType.MUSIC, "mp3")).mapIndexed { i, (t, type, ext) ->
            val f = File(ctx.filesDir, "src$i.$ext").apply { writeBytes(ByteArray(3000 + i) { (it + i).toByte() }) }
            // Each cover is 100 bytes of the value i, so the two thumbnails differ as well.
            repo.addExistingFile(f, type, t, null)!!.also { cover(it).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(100) { i.toByte() }) } }
        }
        rule.setContent {
            ImportDialog(
                LocalContext.current, rememberCoroutineScope(), repo, types, mutableIntStateOf(0), mutableStateOf(null),
                mutableStateOf(null), mutableStateOf<ImportPlan?>(null), showImportDialog, mutableStateOf(false), mutableStateOf(false),
            )
            // The send dialog is composed only while showSend is true, and its close callback
            // clears the flag.
            if (showSend.value) LanSendDialog(items, repo) { showSend.value = false }
        }
    }

    /**
     * The cover path is cacheDir/thumbsDir/<id>.jpg.
     */
    private fun cover(m: LocalMedia) = File(File(rule.activity.cacheDir, AppSpace.thumbsDir), "${m.id}.jpg")

    /**
     * waitForIdle runs inside the condition so that recomposition settles before every check.
     */
    private fun waitFor(ms: Long = 15_000, ok: () -> Boolean) = rule.waitUntil(ms) { rule.waitForIdle(); ok() }

    /** 导入 → 同 Wi-Fi 接收; returns the PIN on screen once the receiver listens. */
    private fun openReceiver(): String {
        showImportDialog.value = true
        rule.onNodeWithText("同 Wi-Fi 接收").performClick()
        waitFor { "等待另一台发送…" in rule.texts() }
        // The PIN is taken as the only four-digit text on screen.
        return rule.texts().first { it.matches(Regex("\\d{4}")) }
    }

    private fun sendByAddress(pin: String) {
        showSend.value = true
        rule.waitForIdle()
        // This relies on field order: the first text field is the address and the second is the
        // PIN.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("127.0.0.1")
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement(pin)
        rule.onNodeWithText("按地址发送").performScrollTo().performClick()
        // "0/2" means neither item went through. The sender still reports its count when every
        // upload is refused or unanswered.
        waitFor { ShadowToast.getTextOfLatestToast() == "已发送 0/2" }
    }

    @Test fun receiverFoundByBeaconTakesBothItems() {
        val pin = openReceiver()
        showSend.value = true
        // The beacon row shows the address, two spaces, a dot, two spaces and the PIN.
        val peer = "127.0.0.1  ·  验证码 $pin"
        waitFor { peer in rule.texts() }
        rule.onNodeWithText(peer).performClick()
        waitFor(30_000) { ShadowToast.getTextOfLatestToast() == "已发送 2/2" }
        waitFor { "已收到 2 个" in rule.texts() }
        // Sender and receiver share one repository, so the received copies are the items whose ids
        // are not among the sent ones.
        val got = repo.media.value.filter { m -> items.none { it.id == m.id } }
        // Titles and types must arrive in sending order, and the zip below depends on that order.
        assertEquals(items.map { it.title to it.type }, got.map { it.title to it.type })
        items.zip(got).forEach { (sent, recv) ->
            assertArrayEquals(File(sent.uri.path!!).readBytes(), File(recv.uri.path!!).readBytes())
            assertArrayEquals(cover(sent).readBytes(), File(recv.coverUri!!.path!!).readBytes())
        }
    }

    @Test fun wrongPinIsRefusedAndNothingAdded() {
        val pin = openReceiver()
        // The modulo and padStart keep the PIN four digits and never equal to the real one. For
        // example, 9999 becomes 0000.
        val wrong = ((pin.toInt() + 1) % 10_000).toString().padStart(4, '0')
        val conn = URL("http://127.0.0.1:${LanShare.HTTP_PORT}/upload").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"; conn.doOutput = true
        conn.setRequestProperty("X-TorriVio-Pin", wrong)
        conn.outputStream.use { it.write(ByteArray(10)) }
        assertEquals(403, conn.responseCode)
        val empty = URL("http://127.0.0.1:${LanShare.HTTP_PORT}/upload").openConnection() as HttpURLConnection
        empty.requestMethod = "POST"; empty.doOutput = true
        empty.setRequestProperty("X-TorriVio-Pin", pin)
        // The right PIN with an empty body gets 400, not 403.
        empty.outputStream.close()
        assertEquals(400, empty.responseCode)
        sendByAddress(wrong)
        // None of the three refused uploads added an item.
        assertEquals(items, repo.media.value)
        assertTrue(rule.texts().none { it.matches(Regex("已收到 \\d+ 个")) })
        // A refused upload leaves the receiver's status as it was.
        assertTrue("等待另一台发送…" in rule.texts())
        // A sender that drops after 10 of 100 bytes: no item, and the status says so.
        java.net.Socket("127.0.0.1", LanShare.HTTP_PORT).use {
            // The header promises 100 bytes, but only 10 follow before the socket closes.
            it.getOutputStream().write("POST /upload HTTP/1.1\r\nX-TorriVio-Pin: $pin\r\nContent-Length: 100\r\n\r\n".toByteArray() + ByteArray(10))
        }
        waitFor { "接收中断" in rule.texts() }
        assertEquals(items, repo.media.value)
    }

    @Test fun sendingWhereNobodyListensReportsFailure() {
        sendByAddress("1234")
        waitFor { "发送失败。确认同一 Wi-Fi、验证码一致。" in rule.texts() }
        assertEquals(2, repo.media.value.size)
    }
}
