package com.torrivio.player

import android.app.Activity
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.torrivio.player.data.AuthHelper
import com.torrivio.player.data.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Issue 9: uninstall protection; Robolectric's DevicePolicyManager shadow plays the system admin screen. */
@RunWith(RobolectricTestRunner::class)
class UninstallProtectTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val main get() = SettingsStore(app, "main")
    private val dpm get() = shadowOf(app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
    private val admin get() = ComponentName(app, UninstallAdminReceiver::class.java)

    @Before fun licensed() {
        main.licenseUntil = System.currentTimeMillis() + 86_400_000L
    }

    private fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun startedActions(): List<String?> =
        generateSequence { shadowOf(app).nextStartedActivity }.map { it.action }.toList()

    @Test fun activatingTheAdminSavesOnAndOpensAccessibilitySettings() {
        val activity = startMain()
        activity.requestEnableUninstallProtect()
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked.action)
        assertEquals(admin, asked.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName::class.java))
        dpm.setActiveAdmin(admin) // the person taps 激活
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null)
        assertTrue(main.uninstallProtect)
        assertTrue(Settings.ACTION_ACCESSIBILITY_SETTINGS in startedActions())
    }

    @Test fun backingOutOfTheAdminScreenSavesOff() {
        main.uninstallProtect = true
        val activity = startMain()
        activity.requestEnableUninstallProtect()
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null)
        assertFalse(main.uninstallProtect)
        assertFalse(Settings.ACTION_ACCESSIBILITY_SETTINGS in startedActions())
    }

    @Test fun turningOffNeedsTheRightPinAndRemovesTheAdmin() {
        main.pinHash = AuthHelper.hashPin("246810")
        main.uninstallProtect = true
        dpm.setActiveAdmin(admin)
        val activity = startMain()
        activity.requestDisableUninstallProtect()
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        ActivityScenario.launchActivityForResult<UninstallProtectActivity>(asked).use { pinPage ->
            "135790".forEach { rule.onNodeWithText("$it").performClick() }
            assertEquals(Lifecycle.State.RESUMED, pinPage.state)
            assertTrue(UninstallProtect.isAdmin(app)) // a wrong PIN leaves the page up and the admin on

            "246810".forEach { rule.onNodeWithText("$it").performClick() }
            val result = pinPage.result
            assertEquals(Activity.RESULT_OK, result.resultCode)
            assertFalse(UninstallProtect.isAdmin(app))
            shadowOf(activity).receiveResult(asked, result.resultCode, result.resultData)
            assertFalse(main.uninstallProtect)
        }
    }

    @Test fun theUninstallerNamingThisAppOpensThePinPage() {
        main.uninstallProtect = true
        val watch = Robolectric.setupService(UninstallWatchService::class.java)
        watch.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = "com.google.android.packageinstaller"
            text.add("私影")
        })
        val opened: Intent = shadowOf(app).nextStartedActivity
        assertEquals(UninstallProtectActivity::class.java.name, opened.component?.className)
        assertEquals("uninstall", opened.getStringExtra("action"))
    }
}
