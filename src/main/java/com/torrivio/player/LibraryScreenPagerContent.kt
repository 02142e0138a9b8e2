/*
 * Draws the library as horizontally swipeable pages and puts a dimmed progress overlay over them
 * whenever a busy message is set. The class holds the screen's shared Compose state and callbacks
 * as constructor values and passes all of them unchanged to LibraryPagerContent for every page.
 * Because every page gets the same state objects, a change made on one page is seen by all the
 * others. The busyHint state links the two layers: a non-null message both shows the overlay and
 * stops swiping.
 */
package com.torrivio.player

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaFolder
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.MediaType
import com.torrivio.player.data.SettingsStore

/**
 * Holds only references and creates no state itself, so the caller and every page read and write
 * the very same values through these MutableState objects.
 */
internal class LibraryScreenPagerContent(
    private val pagerState: PagerState,
    private val selecting: androidx.compose.runtime.MutableState<Boolean>,
    private val busyHint: androidx.compose.runtime.MutableState<String?>,
    private val types: List<MediaType>,
    private val context: Context,
    private val settings: SettingsStore,
    private val pickGallery: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val folderList: State<List<MediaFolder>>,
    private val repository: MediaRepository,
    private val onPlay: (LocalMedia, List<LocalMedia>) -> Unit,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val mediaList: State<List<LocalMedia>>,
    private val currentFolderId: androidx.compose.runtime.MutableState<String?>,
    private val selectedTab: MutableIntState,
    private val douyinPrefill: androidx.compose.runtime.MutableState<String>,
    private val showDouyinDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val parsePrefill: androidx.compose.runtime.MutableState<String>,
    private val showParseDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val showImportDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val pendingFolder: androidx.compose.runtime.MutableState<MediaFolder?>,
    private val selectedIds: androidx.compose.runtime.MutableState<Set<String>>,
    private val pendingItem: androidx.compose.runtime.MutableState<LocalMedia?>,
) {

    /**
     * Called like a function with the surrounding padding; the pages get that padding and the
     * overlay is inset by it too.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Box(Modifier.fillMaxSize()) {
            // Swiping is turned off while items are being selected or while the overlay is up, so
            // the page can't change under either; for example, selecting=false with busyHint set
            // to a message still blocks it.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                userScrollEnabled = !selecting.value && busyHint.value == null,
            ) { page ->
                // Every page is drawn by LibraryPagerContent from the same shared state.
                LibraryPagerContent(
                    types, padding, context, settings, pickGallery, folderList, repository, onPlay, scope, mediaList, currentFolderId, selectedTab, douyinPrefill, showDouyinDialog,
                    parsePrefill, showParseDialog, showImportDialog, pendingFolder, selecting,
                    selectedIds, busyHint, pendingItem,
                )(this, page)
            }

            // Declared after the pager inside the same Box, so it is drawn on top of it as a 45%
            // black full-size layer; setting busyHint back to null removes it on the next
            // recomposition.
            busyHint.value?.let { message ->
                Box(
                    Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .background(Color.Black.copy(alpha = 0.45f))
                        .clickable(enabled = false) {},
                    contentAlignment = Alignment.Center,
                ) {
                    // Shows the spinner above the busyHint text itself, both centred, with 12dp
                    // between them.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = Color.White)
                        Spacer(Modifier.height(12.dp))
                        Text(message, color = Color.White)
                    }
                }
            }
        }
    }
}
