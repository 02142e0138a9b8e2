/*
 * Hosts the video edit screen: it reads the source URI and labels from the intent, builds an
 * ExoPlayer preview and hands the activity itself to the Compose content. The player and
 * transformer fields are shared with that content and the preview loop, so their lifecycle is
 * owned here. Pause records whether playback was wanted, resume restores it, and destroy cancels
 * any transform before releasing the player.
 */
package com.torrivio.player

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.transformer.Transformer
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.ui.theme.TorriVioPlayerTheme
import java.io.File

/** 视频编辑：裁剪画面与时间。 */
class VideoEditActivity : ComponentActivity() {

    /**
     * Read by runPreviewLoop through the activity; null before onCreate and after onDestroy.
     */
    internal var player: ExoPlayer? = null
    /**
     * Set elsewhere while a transform runs; it is cancelled in onDestroy.
     */
    internal var transformer: Transformer? = null
    // Whether the preview was playing when the screen was left; resume restores that.
    private var resumePlaying = true

    override fun onStart() { super.onStart(); abortIfLocked() }

    override fun onResume() {
        super.onResume()
        enforceAppLock()
        // Null before onCreate builds the player and after onDestroy, so no playback is resumed
        // then. A preview the user paused stays paused.
        player?.playWhenReady = resumePlaying
    }

    override fun onPause() {
        // Captures the play intent before pausing; with no player the earlier value is kept.
        resumePlaying = player?.playWhenReady ?: resumePlaying
        player?.pause()
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stops setup before any player is built when abortIfLocked returns true.
        if (abortIfLocked()) return
        enableEdgeToEdge()

        // A missing URI extra closes the screen, since there is nothing to edit.
        val uriStr = intent.getStringExtra(EXTRA_URI) ?: run { finish(); return }
        val parsed = Uri.parse(uriStr)
        // A file URI with a usable path is rebuilt through Uri.fromFile; other schemes are used
        // exactly as parsed.
        val uri = if (parsed.scheme == "file" && !parsed.path.isNullOrBlank()) {
            Uri.fromFile(File(parsed.path!!))
        } else parsed
        val title = intent.getStringExtra(EXTRA_TITLE) ?: "视频"
        val folderIdExtra = intent.getStringExtra(EXTRA_FOLDER_ID)
        val sourceMediaId = intent.getStringExtra(EXTRA_MEDIA_ID)
        val repo = MediaRepository.getInstance(this)

        // Playback starts as soon as the item is prepared, with repeat off.
        player = ExoPlayer.Builder(this).build().apply {
            setMediaItem(MediaItem.fromUri(uri))
            prepare()
            playWhenReady = true
            repeatMode = Player.REPEAT_MODE_OFF
            volume = 1f
        }

        setContent {
            TorriVioPlayerTheme {
                VideoEditContent(
                    activity = this@VideoEditActivity,
                    playUri = uri,
                    mediaId = sourceMediaId,
                    repository = repo,
                    title = title,
                    folderId = folderIdExtra,
                )
            }
        }
    }

    override fun onDestroy() {
        // The transform is cancelled first, then the player is released; each field is nulled so
        // later callbacks see nothing to act on.
        transformer?.cancel(); transformer = null
        player?.release(); player = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_URI = "uri"
        const val EXTRA_TITLE = "title"
        const val EXTRA_FOLDER_ID = "folderId"
        const val EXTRA_MEDIA_ID = "mediaId"
    }
}
