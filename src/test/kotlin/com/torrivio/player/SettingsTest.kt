package com.torrivio.player

import android.content.Context
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.torrivio.player.data.AppSpace
import com.torrivio.player.data.AuthHelper
import com.torrivio.player.data.AuthSession
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.MediaType
import com.torrivio.player.data.PrivacyStore
import com.torrivio.player.data.SettingsStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Issue 10: the settings dialog, the app lock and its PINs, the privacy space, fingerprint. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val main get() = SettingsStore(context, "main")
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun setUp() {
        // Lock state and the current space live on objects that an earlier test may have changed.
        // Reset both before launching.
        AuthSession.lock()
        AppSpace.enter("main")
        MediaRepository.drop("main")
        MediaRepository.drop("vault")
        main.licenseUntil = System.currentTimeMillis() + 86_400_000L
    }

    @After fun tearDown() {
        if (::scenario.isInitialized) scenario.close()
    }

    private fun start() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
    }

    /**
     * The same label can also sit on the screen behind the dialog, such as 视频 or 设置. This matches
     * only the copy inside a dialog.
     */
    private fun inDialog(text: String): SemanticsNodeInteraction = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /** A row of the settings dialog's scrolling content. */
    private fun row(text: String) = inDialog(text).performScrollTo()

    private fun openSettings() =
        rule.onNodeWithTag(MainActivityControlTestTags.Action.Settings, useUnmergedTree = true).performClick()

    /**
     * Each digit is tapped on the keypad by its label, one key per character.
     */
    private fun pin(digits: String) = digits.forEach { rule.onNodeWithText(it.toString()).performClick() }

    @Test fun switchesInTheDialogWriteWhatThePlayersRead() {
        start()
        openSettings()
        row("视频循环播放").performClick()
        // onFirst picks the first 随机 option. The assertions show it belongs to video, since
        // imageRandom stays false.
        rule.onAllNodesWithText("随机").onFirst().performClick()
        val s = SettingsStore(context)
        assertFalse(s.videoLoop)
        assertFalse(s.autoNext)
        assertTrue(s.videoRandom)
        assertFalse(s.imageRandom)
    }

    @Test fun pinSetLocksWhenTheAppIsLeftAndOnlyTheRightPinOpens() {
        start()
        openSettings()
        row("密码锁屏").performClick()
        rule.onNodeWithText("设置 6 位数字密码").assertIsDisplayed()
        pin("123456")
        // Entered twice: once to set the PIN, once to confirm it.
        pin("123456")
        rule.onNodeWithText("视频").assertIsDisplayed()
        assertTrue(main.appLockEnabled && AuthSession.isUnlocked())

        // Dropping to CREATED counts as leaving the app, and the session must lock then.
        scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(AuthSession.isUnlocked())
        scenario.moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("输入 6 位密码").assertIsDisplayed()
        pin("000000")
        rule.onNodeWithText("密码错误").assertIsDisplayed()
        rule.onNodeWithText("视频").assertDoesNotExist()
        pin("123456")
        rule.onNodeWithText("视频").assertIsDisplayed()
    }

    @Test fun changePin() {
        main.pinHash = AuthHelper.hashPin("123456")
        main.appLockEnabled = true
        PrivacyStore(context).enable("222222")
        start()
        pin("123456")
        openSettings()
        row("修改密码").performClick()
        rule.onNodeWithText("输入当前密码").assertIsDisplayed()
        pin("123456")
        // The privacy space's PIN would open the privacy space on the lock screen: refused.
        pin("222222")
        rule.onNodeWithText("密码错误").assertIsDisplayed()
        // After the refusal the new-PIN step stays open rather than starting over.
        rule.onNodeWithText("输入新的 6 位密码").assertIsDisplayed()
        pin("654321")
        pin("654321")
        rule.onNodeWithText("视频").assertIsDisplayed()
        assertEquals("密码已修改", ShadowToast.getTextOfLatestToast())
        assertTrue(AuthHelper.matches("654321", main.pinHash))
        // The old PIN must no longer match the stored hash.
        assertFalse(AuthHelper.matches("123456", main.pinHash))
    }

    @Test fun privacySpaceSetUpLeftEnteredAndWiped() {
        start()
        // 长按「设置」标题：还没有应用密码，先设它，再设隐私空间密码
        openSettings()
        inDialog("设置").performTouchInput { longClick() }
        pin("111111")
        pin("111111")
        rule.onNodeWithText("设置隐私空间 6 位密码").assertIsDisplayed()
        pin("222222")
        pin("222222")
        // Finishing the set-up switches straight into the vault.
        assertEquals("vault", AppSpace.current)

        // mediaDir is read while the vault is current. Deleting the space must remove this file,
        // as checked below.
        val dir = File(context.filesDir, AppSpace.mediaDir).apply { mkdirs() }
        val f = File(dir, "secret.mp4").apply { writeBytes(ByteArray(64)) }
        MediaRepository.getInstance(context).addExistingFile(f, MediaType.VIDEO, "密片", null)
        rule.onNodeWithText("密片").assertIsDisplayed()

        openSettings()
        row("退出隐私空间").performClick()
        assertEquals("main", AppSpace.current)
        rule.onNodeWithText("密片").assertDoesNotExist()

        // 按住版本号 3 秒：隐私空间已开，要它的密码
        openSettings()
        // The pointer stays down with no release. Advancing the clock 3,200 ms passes the 3 s hold
        // with 200 ms to spare.
        row("私影  1.2.39").performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(3_200) // 按满 3 秒，对话框已收起
        rule.onNodeWithText("输入隐私空间密码").assertIsDisplayed()
        pin("222222")
        rule.onNodeWithText("密片").assertIsDisplayed()

        openSettings()
        row("删除隐私空间").performClick()
        // hasText matches whole text by default. This is the confirmation's 删除 button, not the
        // 删除隐私空间 row.
        rule.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        assertEquals("main", AppSpace.current)
        assertFalse(PrivacyStore(context).enabled)
        assertFalse(f.exists())
        rule.onNodeWithText("密片").assertDoesNotExist()
    }

    @Test fun theLockScreenAsksForTheFingerprintAtStartAndOnResume() {
        main.pinHash = AuthHelper.hashPin("123456")
        main.appLockEnabled = true
        main.biometricEnabled = true
        // The prompt counts as shown when the biometric library's fragment is attached under this
        // tag.
        val prompt = { scenario.onActivity { assertNotNull(it.supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment")) } }
        start()
        prompt()
        // Left and back, still locked: the fingerprint prompt is up again.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
        prompt()
    }

    @Test fun withoutBiometricsTheFingerprintSwitchSaysSo() {
        // Makes the platform report that it cannot authenticate with biometrics.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        start()
        openSettings()
        row("指纹解锁").performClick()
        assertEquals("此设备不支持指纹", ShadowToast.getTextOfLatestToast())
        // The switch must stay off when the device cannot use it.
        assertFalse(main.biometricEnabled)
    }
}
