package com.torrivio.player

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.MediaType
import com.torrivio.player.data.SettingsStore
import com.torrivio.player.stubs.LicenseServerStub
import com.torrivio.player.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Issue 7: the start, the licence gate in front of the home screen, and the library home's own jobs. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun setUp() {
        // Started before each test and stopped in tearDown, after the activity is closed.
        LicenseServerStub.install()
        StubServer.start()
        MediaRepository.drop("main")
    }

    @After fun tearDown() {
        if (::scenario.isInitialized) scenario.close()
        StubServer.stop()
    }

    private fun start(intent: Intent = Intent(context, MainActivity::class.java)) {
        scenario = ActivityScenario.launch(intent)
        rule.waitForIdle()
    }

    private fun licensed() {
        SettingsStore(context, "main").licenseUntil = System.currentTimeMillis() + 86_400_000L
    }

    /** Two videos (片一 then 片二) and one image, imported as files of the app. */
    private fun importMedia(): MediaRepository {
        val repo = MediaRepository.getInstance(context)
        listOf("片一" to MediaType.VIDEO, "片二" to MediaType.VIDEO, "图一" to MediaType.IMAGE).forEach { (title, type) ->
            val f = File(context.filesDir, "$title.${if (type == MediaType.VIDEO) "mp4" else "jpg"}")
            // it.toByte() wraps above 127, so byte 128 is -128 and byte 256 is 0 again.
            f.writeBytes(ByteArray(2048) { it.toByte() })
            repo.addExistingFile(f, type, title, null)
            // A 5 ms gap gives each import a later time, so 片二 sorts as newer than 片一.
            Thread.sleep(5)
        }
        return repo
    }

    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    private fun longPress(text: String) = rule.onNodeWithText(text).performTouchInput { longClick() }

    private fun nextStarted(): Intent {
        var i: Intent? = null
        // A tapped item opens once playReady has checked it on the IO dispatcher.
        rule.waitUntil(10_000) { scenario.onActivity { i = shadowOf(it).nextStartedActivity }; i != null }
        return i!!
    }

    @Test fun aNewInstallStartsOnTheLicenceScreen() {
        start()
        rule.onNodeWithText("等待开通").assertIsDisplayed()
        assertTrue("视频" !in rule.texts())
    }

    @Test fun homeListsVideosNewestFirstSwitchesTabsAndOpensItemsAndContinues() {
        licensed()
        importMedia()
        start()
        val shown = rule.texts()
        // indexOf gives -1 for a missing title. The range check therefore fails unless 片二 is
        // present and comes before 片一.
        assertTrue(shown.indexOf("片二") in 0 until shown.indexOf("片一"))
        assertTrue("图一" !in shown)
        rule.onNodeWithText("图片").performClick()
        rule.onNodeWithText("图一").assertIsDisplayed()
        rule.onNodeWithText("视频").performClick()

        rule.onNodeWithText("片一").performClick()
        val open = nextStarted()
        assertEquals(PlayerActivity::class.java.name, open.component!!.className)
        // The player gets the list in on-screen order, newest first. That is why 片一 sits at index
        // 1.
        assertEquals(listOf("片二", "片一"), open.getStringArrayListExtra("titles"))
        assertEquals(1, open.getIntExtra("index", -1))

        // 继续观看 → 视频 reopens the last played item with its list.
        rule.onNodeWithTag(MainActivityControlTestTags.Action.Continue, useUnmergedTree = true).performClick()
        // 视频 is also a tab label, so the choice is taken from the dialog.
        inDialog("视频").performClick()
        val again = nextStarted()
        assertEquals("片一", again.getStringExtra("title"))
        assertEquals(listOf("片二", "片一"), again.getStringArrayListExtra("titles"))
    }

    @Test fun createFolderSelectFromItemMenuMoveOpenAndGoBack() {
        licensed()
        importMedia()
        start()
        rule.onNodeWithTag(MainActivityControlTestTags.Action.CreateFolder, useUnmergedTree = true).performClick()
        rule.onNode(hasSetTextAction()).performTextInput("收藏")
        rule.onNodeWithText("创建").performClick()
        // A new folder shows an item count of 0.
        rule.onNodeWithText("0 项").assertIsDisplayed()

        longPress("片一")
        inDialog("多选").performClick()
        rule.onNodeWithText("已选 1").assertIsDisplayed()
        rule.onNodeWithText("移动").performClick()
        inDialog("收藏").performClick()
        rule.onNodeWithText("片一").assertDoesNotExist()
        rule.onNodeWithText("1 项").assertIsDisplayed()

        rule.onNodeWithText("收藏").performClick()
        rule.onNodeWithText("片一").assertIsDisplayed()
        rule.onNodeWithText("片二").assertDoesNotExist()
        // Back inside a folder returns to the root list instead of leaving the activity.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("片二").assertIsDisplayed()
        rule.onNodeWithText("片一").assertDoesNotExist()
    }

    @Test fun itemMenuEditOpensTheEditorOnTheLocalFile() {
        licensed()
        importMedia()
        start()
        longPress("片一")
        inDialog("剪辑").performClick()
        var edit: Intent? = null
        // peek leaves the recorded intent in place for later reads.
        rule.waitUntil(10_000) { scenario.onActivity { edit = shadowOf(it).peekNextStartedActivity() }; edit != null }
        assertEquals(VideoEditActivity::class.java.name, edit!!.component!!.className)
        assertEquals("片一", edit!!.getStringExtra("title"))
    }

    @Test fun deletedItemGoesToTheRecycleBinAndIsRestored() {
        licensed()
        val repo = importMedia()
        start()
        longPress("片二")
        inDialog("多选").performClick()
        rule.onNodeWithText("删除").performClick()
        // The confirmation's 删除 button, as opposed to the selection bar's 删除.
        inDialog("删除").performClick()
        rule.onNodeWithText("片二").assertDoesNotExist()
        // The deleted item no longer comes back from the repository's by-type list.
        assertEquals(listOf("片一"), repo.getByType(MediaType.VIDEO).map(LocalMedia::title))

        rule.onNodeWithTag(MainActivityControlTestTags.Action.Trash, useUnmergedTree = true).performClick()
        inDialog("片二").performClick()
        inDialog("恢复").performClick()
        inDialog("关闭").performClick()
        rule.onNodeWithText("片二").assertIsDisplayed()
        assertEquals(setOf("片一", "片二"), repo.getByType(MediaType.VIDEO).map(LocalMedia::title).toSet())
    }

    @Test fun sharedTextOpensTheLinkDialogFilledIn() {
        licensed()
        start(
            Intent(context, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "  看看这个 https://v.example/abc  ")
        )
        // The surrounding spaces of the shared text are trimmed before it fills the field.
        rule.onNode(hasSetTextAction()).assert(hasText("看看这个 https://v.example/abc"))
        // The pending share is cleared once it has been used, so it does not open the dialog a
        // second time.
        scenario.onActivity { assertEquals(null, it.pendingShare.value) }
    }
}
