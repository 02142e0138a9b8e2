package com.torrivio.player

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.torrivio.player.data.AuthHelper
import com.torrivio.player.data.AuthSession
import com.torrivio.player.data.License
import com.torrivio.player.data.SettingsStore
import com.torrivio.player.stubs.LicenseServerStub
import com.torrivio.player.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Issue 2: the licence gate and the lock rules the app starts on. */
@RunWith(RobolectricTestRunner::class)
class FoundationTest {
    @get:Rule val rule = createComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * A fresh SettingsStore on each read, so assertions see the stored values, not a cached
     * object.
     */
    private val main get() = SettingsStore(context, "main")
    private var unlocked = false

    @Before fun stubs() {
        LicenseServerStub.install()
        StubServer.start()
    }

    @After fun stopStubs() = StubServer.stop()

    private fun showLicense() = rule.setContent { LicenseScreen(main) { unlocked = true } }

    @Test fun licenseScreenShowsDeviceCodeAndTheRefusingServerKeepsItWaiting() {
        showLicense()
        // The device code is shown in space-separated groups of four digits, e.g. "1234 5678".
        val shown = rule.texts().single { Regex("""\d{4}( \d{4})+""").matches(it) }
        assertEquals(License.deviceCode(context), shown.replace(" ", ""))
        // The stand-in answered (not "连不上服务器…") and granted nothing.
        rule.waitUntil(10_000) { "已通知开发者，等待开通…" in rule.texts() }
        rule.onNodeWithText("等待开通").assertIsDisplayed()
        assertFalse(unlocked)
        // The refusal leaves licenseUntil at 0.
        assertEquals(0L, main.licenseUntil)
        assertFalse(License.ensureAndActive(main))
    }

    @Test fun madeUpCodeIsRefused() {
        showLicense()
        // A 20-digit code that the device did not get from the server.
        rule.onNode(hasSetTextAction()).performTextInput("12345678901234567890")
        rule.onNodeWithText("开通").performScrollTo().performClick()
        rule.onNodeWithText("验证码无效，或不属于这台手机").assertExists()
        assertFalse(unlocked)
        assertFalse(License.isActive(main))
    }

    @Test fun pasteWithNoCodeOnClipboard() {
        showLicense()
        rule.onNodeWithText("从剪贴板粘贴").performScrollTo().performClick()
        rule.onNodeWithText("剪贴板里没有验证码").assertExists()
    }

    @Test fun lockRulesFollowThePinAndFingerprint() {
        val s = main
        // With no PIN and no fingerprint, nothing locks.
        assertFalse(s.lockRequired(true))
        s.appLockEnabled = true
        // Without a PIN hash the switch alone locks nothing.
        assertFalse(s.pinLockOn)
        s.pinHash = AuthHelper.hashPin("246810")
        assertTrue(s.pinLockOn)
        assertTrue(s.lockRequired(false))
        s.appLockEnabled = false
        s.biometricEnabled = true
        // With only the fingerprint on, the result follows lockRequired's argument: true locks,
        // false does not.
        assertTrue(s.lockRequired(true))
        assertFalse(s.lockRequired(false))
    }

    @Test fun pinHashMatchesOnlyItsPin() {
        val h = AuthHelper.hashPin("246810")
        assertTrue(AuthHelper.matches("246810", h))
        assertFalse(AuthHelper.matches("246811", h))
        // An empty hash never matches, not even an empty PIN.
        assertFalse(AuthHelper.matches("", ""))
        assertFalse(AuthHelper.matches("246810", ""))
    }

    @Test fun sixDigitsOnLockScreenReachTheCheckAndAWrongPinShowsTheError() {
        main.pinHash = AuthHelper.hashPin("654321")
        val tried = mutableListOf<String>()
        rule.setContent {
            LockScreen(onPin = { tried += it; AuthHelper.matches(it, main.pinHash) }, onFingerprint = {})
        }
        "123456".forEach { rule.onNodeWithText(it.toString()).performClick() }
        // The check runs once, on the sixth digit, with all six digits.
        assertEquals(listOf("123456"), tried)
        rule.onNodeWithText("密码错误").assertIsDisplayed()
        "654321".forEach { rule.onNodeWithText(it.toString()).performClick() }
        assertEquals("654321", tried.last())
        // A correct PIN clears the error.
        rule.onNodeWithText("密码错误").assertDoesNotExist()
    }

    @Test fun leavingTheAppLocksButInAppNavigationDoesNot() {
        AuthSession.unlock()
        // The navigation mark lets the next possible leave pass without locking.
        TorriVioApp.beginInAppNavigation()
        TorriVioApp.onPossibleLeave()
        assertTrue(AuthSession.isUnlocked())
        // The next page of the app has started: the navigation is over, and a leave now locks.
        Robolectric.buildActivity(ComponentActivity::class.java).setup()
        TorriVioApp.onPossibleLeave()
        assertFalse(AuthSession.isUnlocked())
    }
}
