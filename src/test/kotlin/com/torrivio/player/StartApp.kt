package com.torrivio.player

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.torrivio.player.stubs.LicenseServerStub
import com.torrivio.player.stubs.StubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (`mvn -o test -Dtest=StartApp`, not part of the test run): starts the
 * app as the launcher does, with the stand-ins running, prints the texts on screen and writes
 * target/screen.png. A new install stops at the licence screen. `-Dshare=TEXT` starts it from the
 * share sheet with that text instead.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xxhdpi")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        // The server must answer before launch, because the licence screen asks it on start.
        LicenseServerStub.install()
        StubServer.start()
        try {
            val context: Context = ApplicationProvider.getApplicationContext()
            val intent = Intent(context, MainActivity::class.java)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            System.getProperty("share")?.let {
                // Turns the launcher start into a plain-text share with the given text.
                intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it)
            }
            ActivityScenario.launch<MainActivity>(intent).use { scenario ->
                // Give the licence screen its first answer from the stand-in.
                runCatching { rule.waitUntil(10_000) { rule.texts().any { "等待开通…" in it || "连不上" in it } } }
                println("== On screen:")
                rule.texts().forEach { println("  $it") }
                scenario.onActivity { a ->
                    a.pendingShare.value?.let { println("== Shared text waiting: $it") }
                    val d = a.window.decorView
                    val b = Bitmap.createBitmap(d.width, d.height, Bitmap.Config.ARGB_8888)
                    // Drawing produces real pixels only because the class runs with native
                    // graphics.
                    d.draw(Canvas(b))
                    // A relative path, resolved against the directory the build is run from.
                    val out = File("target/screen.png")
                    out.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("== Screenshot: ${out.absolutePath}")
                }
            }
        } finally {
            StubServer.stop()
        }
    }
}
