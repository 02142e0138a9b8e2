package com.torrivio.player

import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.torrivio.player.data.AuthSession
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.MediaType
import com.torrivio.player.data.SettingsStore
import com.torrivio.player.ui.theme.TorriVioPlayerTheme

class GalleryActivity : ComponentActivity() {

    override fun onStart() { super.onStart(); abortIfLocked(this) }
    override fun onResume() { super.onResume(); enforceAppLock(this) }

    override fun onPause() {
        val s = SettingsStore(this)
        if (!isFinishing || !AuthSession.isUnlocked()) {
            s.markPlayback(MediaType.IMAGE)
        }
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (abortIfLocked(this)) return
        enableEdgeToEdge()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val c = WindowInsetsControllerCompat(window, window.decorView)
        c.hide(WindowInsetsCompat.Type.systemBars())
        c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        val paths = intent.getStringArrayListExtra(EXTRA_PLAYLIST) ?: arrayListOf()
        val uris = paths.map { Uri.parse(it) }
        val ids = intent.getStringArrayListExtra(EXTRA_IDS) ?: arrayListOf()
        val idx = intent.getIntExtra(EXTRA_INDEX, 0).coerceIn(0, (uris.size - 1).coerceAtLeast(0))
        if (uris.isEmpty()) { finish(); return }
        val s = SettingsStore(this)
        ids.getOrNull(idx)?.let { s.saveResume(MediaType.IMAGE, it, ids) }
        s.markPlayback(MediaType.IMAGE)

        val host = this
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                s.clearPlayback()
                host.finish()
            }
        })

        setContent {
            TorriVioPlayerTheme {
                val repo = MediaRepository.getInstance(this@GalleryActivity)
                GalleryScreen(uris, ids, idx, s, repo) { s.clearPlayback(); host.finish() }
            }
        }
    }

    companion object { const val EXTRA_PLAYLIST = "playlist"; const val EXTRA_IDS = "ids"; const val EXTRA_TITLES = "titles"; const val EXTRA_INDEX = "index" }
}
