package com.torrivio.player

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.torrivio.player.data.AppUpdate
import com.torrivio.player.data.SettingsStore
import com.torrivio.player.data.UpdatePolicy
import com.torrivio.player.stubs.StubServer
import com.torrivio.player.stubs.UpdateServerStub
import com.torrivio.player.ui.UpdateSettingsEntry
import java.io.File
import java.security.MessageDigest
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/**
 * Issue 16: self-update against the update-host.example stand-in. Robolectric's package manager
 * stands in for the system's APK parser (setPackageArchiveInfo) and for the installed app's
 * version 100 and signer.
 */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)
    @get:Rule val folder = TemporaryFolder()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val pm get() = shadowOf(app.packageManager)
    /**
     * One signer serves both the installed app and every published APK, so the signatures match.
     */
    private val signer = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("3082010a0282"))) }

    @Before fun setUp() {
        // licenseUntil is set 86_400_000 ms, which is 24 hours, ahead of now.
        SettingsStore(app, "main").licenseUntil = System.currentTimeMillis() + 86_400_000L
        // The installed version is 100, so published codes above 100 are newer and 100 itself is
        // not.
        pm.getInternalMutablePackageInfo(app.packageName).apply { longVersionCode = 100; signingInfo = signer }
        UpdateServerStub.install(folder.root)
        StubServer.start()
    }

    private var main: ActivityController<MainActivity>? = null

    @After fun stop() {
        // The controller exists only if the test started MainActivity.
        main?.pause()?.stop()?.destroy()
        StubServer.stop()
    }

    /** Puts a release on the server and says what the system's parser will find in it once downloaded. */
    private fun publish(name: String, code: Long): File {
        File(folder.root, "notes.txt").writeText("修复播放卡顿")
        // The archive info is keyed to the path the download will land at, so the parser finds it
        // after downloading.
        pm.setPackageArchiveInfo(
            File(AppUpdate.dir(app), UpdatePolicy.apkName(code)).absolutePath,
            PackageInfo().apply { packageName = app.packageName; longVersionCode = code; signingInfo = signer },
        )
        // 1_572_864 bytes is 1.5 × 1_048_576, shown as "安装包 1.5 MB". Random bytes make the SHA-256
        // check meaningful.
        return File(folder.root, "$name-$code.apk").apply { writeBytes(Random.nextBytes(1_572_864)) }
    }

    /** TorriVioApp's foreground check may hold the slot for a moment: a BUSY answer is asked again. */
    private fun startMainAndCheck(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { this.main = it }.get()
        var result: AppUpdate.CheckResult? = null
        while (result == null || result == AppUpdate.CheckResult.BUSY) {
            // Result is cleared before each ask, so the wait covers the new answer and not the
            // BUSY one.
            result = null
            AppUpdate.checkNow(main) { result = it }
            await { result != null }
        }
        assertEquals(AppUpdate.CheckResult.FOUND, result)
        return main
    }

    /** Results and state come back from IO threads through the main looper. */
    private fun await(done: () -> Boolean) = rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    private fun waitFor(phase: AppUpdate.Phase) = await { AppUpdate.state.value.phase == phase }

    /**
     * Lower-case hex of the SHA-256 digest.
     */
    private fun sha(f: File) = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }

    @Test fun aNewerApkIsOfferedDownloadedAndHandedToTheInstaller() {
        val apk = publish("1.3.0", 130)
        pm.setCanRequestPackageInstalls(true)
        startMainAndCheck()
        rule.onNodeWithText("发现新版本 1.3.0").assertExists()
        rule.onNodeWithText("修复播放卡顿").assertExists()
        rule.onNodeWithText("安装包 1.5 MB").assertExists()
        rule.onNodeWithText("下载并安装").performClick()
        waitFor(AppUpdate.Phase.READY)
        // The finished file is named from the version code: torrivio-130.apk.
        assertEquals(sha(apk), sha(File(AppUpdate.dir(app), "torrivio-130.apk")))
        await { rule.onAllNodesWithText("安装").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("安装").performClick()
        await { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The installer gets a content URI from the file provider, not a file path.
        assertEquals("content://com.torrivio.player.updatefiles/update/torrivio-130.apk", install.data.toString())
    }

    @Test fun aPartLeftByACutDownloadIsKeptAndResumedWithRange() {
        val apk = publish("1.3.1", 131)
        // For example, 1_572_864 bytes gives half = 786_432, and the resume asks for
        // "bytes=786432-".
        val half = apk.length() / 2
        val part = File(AppUpdate.dir(app), "torrivio-131.apk.part")
        part.writeBytes(apk.readBytes().copyOf(half.toInt()))
        // cleanup must keep the .part file so the download can resume.
        AppUpdate.cleanup(app) // what a new process's first onForeground does
        assertTrue(part.exists())
        startMainAndCheck()
        rule.onNodeWithText("下载并安装").performClick()
        waitFor(AppUpdate.Phase.READY)
        // Exactly one request is made, and it starts at the saved length.
        assertEquals(listOf("bytes=$half-"), UpdateServerStub.ranges)
        assertEquals(sha(apk), sha(File(AppUpdate.dir(app), "torrivio-131.apk")))
    }

    @Test fun noReleaseOrNoNewerVersionSaysUpToDate() {
        rule.setContent { UpdateSettingsEntry() }
        // Waits until no check is running before clicking.
        await { !AppUpdate.state.value.checking }
        rule.onNodeWithText("检查更新（当前 1.2.86）").performClick() // empty folder: 204
        await { ShadowToast.shownToastCount() == 1 }
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast())
        // Code 100 equals the installed version, so it is not offered.
        publish("1.2.86", 100) // the installed version
        rule.onNodeWithText("检查更新（当前 1.2.86）").performClick()
        await { ShadowToast.shownToastCount() == 2 }
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast())
    }

    @Test fun anApkNotMatchingItsSha256IsRefusedAndDeleted() {
        val apk = publish("1.3.2", 132)
        startMainAndCheck()
        // Same length with different bytes, so only the SHA-256 catches it.
        apk.writeBytes(Random.nextBytes(apk.length().toInt())) // replaced on the server after the check
        rule.onNodeWithText("下载并安装").performClick()
        waitFor(AppUpdate.Phase.ERROR)
        assertEquals("bad_sha", AppUpdate.state.value.err)
        // Both the bad APK and its part are gone, leaving the directory empty.
        assertTrue(AppUpdate.dir(app).listFiles()!!.isEmpty())
        rule.onNodeWithText("安装包不完整或被改动过，已删除。请点「重试」。").assertExists()
    }
}
