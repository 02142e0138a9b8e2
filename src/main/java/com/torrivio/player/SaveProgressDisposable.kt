/*
 * On dispose, records where the settled feed item stopped and saves resume state with the id list
 * of the whole feed. It then releases the player.
 */
package com.torrivio.player

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import android.net.Uri
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.MediaType
import com.torrivio.player.data.SettingsStore

internal class SaveProgressDisposable(
    private val pager: PagerState,
    private val player: ExoPlayer,
    private val repository: MediaRepository,
    private val settings: SettingsStore,
    private val items: MutableState<List<Pair<Uri, String>>>
) : DisposableEffectResult {
    override fun dispose() {
        // If the settled page has no matching item, saving is skipped, but the player is still
        // released.
        val current = items.value.getOrNull(pager.settledPage)?.second
        if (current != null) {
            // Within 800 ms of the end, the next start begins from the top again.
            val position = if (player.duration <= 0 || player.currentPosition < player.duration - 800L) {
                player.currentPosition.coerceAtLeast(0L)
            } else {
                0L
            }
            repository.updateProgress(current, position)

            // The type falls back to DOUYIN when the repository has no record for the id.
            settings.saveResume(
                repository.getById(current)?.type ?: MediaType.DOUYIN,
                current,
                items.value.map { feed -> feed.second }
            )
        }
        // Release comes last because the position and duration reads above need a live player.
        player.release()
    }
}
