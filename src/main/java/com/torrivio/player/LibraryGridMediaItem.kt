/*
 * Renders one media card in a lazy grid with its selection mark and remembered play and select
 * callbacks. These callbacks share selection and pending-item state with the rest of the screen.
 */
package com.torrivio.player

import android.content.Context

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaRepository

import kotlinx.coroutines.CoroutineScope

/** 媒体网格的条目内容。 */
class LibraryGridMediaItem(
    private val items: List<LocalMedia>,
    private val repository: MediaRepository,
    private val onPlay: (LocalMedia, Int) -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val allOfType: List<LocalMedia>,
    private val selecting: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
    private val busyHint: MutableState<String?>,
    private val pendingItem: MutableState<LocalMedia?>,
) {
    /** 渲染媒体卡片及其选中状态。 */
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val media = items[index]
        
        // A card shows as selected only while selection mode is on, so ids left in selectedIds
        // show nothing once selecting is false.
        val selected = selecting.value && media.id in selectedIds.value
        
        // this.scope means the class's CoroutineScope, because the LazyGridItemScope parameter
        // shadows the name scope. Changing any of the listed keys rebuilds the play action.
        val playAction = remember(media, repository, onPlay, this.scope, context, allOfType) {
            gridPlayAction(media, allOfType, selecting, selectedIds, repository, onPlay, this.scope, context, busyHint)
        }
        val selectAction = remember(media) { gridSelectAction(media, selecting, selectedIds, pendingItem) }

        MediaCard(media, playAction, selectAction, selected)
    }
}
