/*
 * Shows a vertical swipe feed in which one shared ExoPlayer plays whichever page has settled; the
 * feed is built by zipping parallel uri and id lists into pairs. Each time a page settles, a load
 * step saves the previous item's position and resolves a playable uri from a local file, an http
 * address or an import download. It then swaps that uri into the list, seeks to any remembered
 * position and records resume state. Player listener callbacks drive auto-advance, the pause flag
 * and the error flag, which together decide when the action bar shows; disposal saves progress
 * before releasing the player.
 */
package com.torrivio.player

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.MediaType
import com.torrivio.player.data.SettingsStore
import com.torrivio.player.data.isLocalFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun FeedScreen(
    uris: List<Uri>,
    ids: List<String>,
    initialIndex: Int,
    fill: Boolean,
    zoom: Boolean = false,
    settings: SettingsStore,
    repository: MediaRepository,
    onBack: () -> Unit,
) {
    // Holds (uri, id) pairs. zip stops at the shorter list, so extra uris or ids are dropped. This
    // state is replaced, never mutated in place, so that each change recomposes the pager.
    var items by remember {
        mutableStateOf(uris.zip(ids))
    }
    // Clamps the start page into range: an initialIndex of 7 with 3 items gives 2, and an empty
    // list gives 0.
    val safeIndex = initialIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
    // pageCount never drops below 1, so an empty list still has one page; the load step below
    // handles that case by calling onBack.
    val pagerState = rememberPagerState(
        initialPage = safeIndex,
        initialPageOffsetFraction = 0f,
        pageCount = { items.size.coerceAtLeast(1) },
    )
    val context = LocalContext.current
    // A single player is remembered for the whole screen and shared by every page; only the
    // settled page attaches it to a view.
    val player = remember {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    DefaultDataSource.Factory(
                        context,
                        DefaultHttpDataSource.Factory()
                            .setUserAgent("Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1")
                            .setAllowCrossProtocolRedirects(true)
                            .setConnectTimeoutMs(15_000)
                            .setReadTimeoutMs(30_000)
                            .setDefaultRequestProperties(mapOf("Accept-Language" to "zh-CN,zh;q=0.9")),
                    ),
                ),
            )
            .build().apply {
            // A feed of one item loops that item; a longer feed plays each item once, and the
            // ENDED listener then advances to the next page.
            repeatMode = if (uris.size <= 1) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
            playWhenReady = true
        }
    }

    // Page whose position was last saved; the load step compares it with the settled page to
    // decide whether to write the previous item's progress.
    var lastPage by remember { mutableIntStateOf(initialIndex) }
    var controlsVisible by remember { mutableStateOf(false) }
    // Paused by a tap (or by the load step), which shows the action bar.
    var paused by remember { mutableStateOf(false) }
    var downloading by remember { mutableStateOf(false) }
    var downloadHint by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val pageCount = items.size

    // Keyed on pageCount as well as the player, so the listener is removed and re-added whenever
    // the list length changes.
    DisposableEffect(player, pageCount) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Auto-advance happens only in a multi-item feed and stops at the last page; there
                // playback simply ends.
                if (state == Player.STATE_ENDED && items.size > 1) {
                    scope.launch {
                        if (pagerState.settledPage < items.size - 1) {
                            pagerState.animateScrollToPage(pagerState.settledPage + 1)
                        }
                    }
                }
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // Mirrors playWhenReady, so every pause source sets this flag, including taps and
                // the load step's own pause() call.
                paused = !playWhenReady
            }

            override fun onPlayerError(error: PlaybackException) {
                // Once set, this flag is never cleared here, so after an error the action bar
                // stays visible.
                controlsVisible = true
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }

    // Runs when the screen leaves composition. It reads the player's position before release() so
    // the last item's progress and the resume list are saved.
    DisposableEffect(player) {
        onDispose {
            val settled = pagerState.settledPage
            // An item within 800 ms of its end is saved as 0. For example, with a duration of
            // 60000 and a position of 59300, 59300 >= 59200, so the next open restarts from the
            // beginning.
            items.getOrNull(settled)?.second?.let { id ->
                val pos = if (player.duration > 0 && player.currentPosition >= player.duration - 800) 0L
                else player.currentPosition.coerceAtLeast(0)
                repository.updateProgress(id, pos)
                // Falls back to MediaType.DOUYIN when the repository no longer has the id.
                val type = repository.getById(id)?.type ?: MediaType.DOUYIN
                settings.saveResume(type, id, items.map { it.second })
            }
            player.release()
        }
    }

    // Restarts on every settle or length change; a new run cancels the previous one at its next
    // suspension point, such as a pending download.
    LaunchedEffect(pagerState.settledPage, pageCount) {
        if (items.isEmpty()) {
            onBack()
            return@LaunchedEffect
        }
        // Clamped because after a delete the settled page can point past the shortened list.
        val settled = pagerState.settledPage.coerceIn(0, items.lastIndex)
        if (lastPage != settled) {
            // A lastPage of -1, set by delete, fails this check, so no position is written onto
            // the item that shifted into the deleted slot.
            if (lastPage in items.indices) {
                items.getOrNull(lastPage)?.let { prev ->
                    val prevPos = if (player.duration > 0 && player.currentPosition >= player.duration - 800) 0L
                    else player.currentPosition.coerceAtLeast(0)
                    repository.updateProgress(prev.second, prevPos)
                }
            }
            lastPage = settled
        }
        // Pauses the player before the lookup so the old item doesn't keep playing while the new
        // one resolves.
        val id = items[settled].second
        player.pause()
        val current = withContext(Dispatchers.IO) { repository.getById(id) }
            ?: repository.getById(id)
        val isYt = id.startsWith("yt-")
        // A load cancelled by a swipe mid-download never reaches its reset below, so each load
        // starts with the overlay cleared.
        downloading = false
        // A local file or an http(s) uri plays directly; anything else must be imported through
        // the repository first, which shows the download overlay.
        val uri = when {
            current != null && current.isLocalFile -> current.uri
            current != null && current.uri.scheme?.startsWith("http") == true -> current.uri
            else -> {
                downloading = true
                downloadHint = if (isYt) "正在下载 YouTube…" else "正在下载到本地…"
                // Download the item to local storage before it can be played.
                val media = withContext(Dispatchers.IO) {
                    // A yt- id uses its stored source url if there is one, otherwise a short link
                    // built from the id after the prefix; a blank normalized url skips the import.
                    if (isYt) {
                        val url = YoutubeExtractor.normalizeVideoUrl(
                            com.torrivio.player.data.youtubeSourceUrl(id) ?: "https://youtu.be/${id.removePrefix("yt-")}",
                        )
                        if (url.isBlank()) null else repository.importFromUrl(url, null)
                    } else {
                        repository.importFromUrl(com.torrivio.player.data.videoUrlToPlay(id), null)
                    }
                }
                downloading = false
                // A failed import leaves the player paused and shows the hint telling the user to
                // swipe on.
                if (media == null) {
                    downloadHint = if (isYt) "YouTube 无法播放，上滑看下一条" else "无法播放，上滑看下一条"
                    return@LaunchedEffect
                }
                // An import that yields neither a local file nor an http uri is treated the same
                // as a failure.
                if (!media.isLocalFile && media.uri.scheme?.startsWith("http") != true) {
                    downloadHint = if (isYt) "YouTube 无法播放，上滑看下一条" else "无法播放，上滑看下一条"
                    return@LaunchedEffect
                }
                media.uri
            }
        }
        // Writes the resolved uri back into the pair while keeping the id, so a later revisit of
        // this page sees the downloaded uri.
        if (items.getOrNull(settled)?.first != uri) {
            items = items.mapIndexed { i, p -> if (i == settled) uri to id else p }
        }
        // The remembered position is used only when the rememberProgress setting is on; the 800 ms
        // rule above means a finished item resumes at 0.
        val startPos = if (settings.rememberProgress) {
            repository.getById(id)?.lastPosition ?: 0L
        } else 0L
        player.setMediaItem(MediaItem.fromUri(uri))
        player.prepare()
        // Seeks after prepare(), and only for a positive position.
        if (startPos > 0) player.seekTo(startPos)
        player.play()
        // Clears any leftover error hint once playback starts.
        downloadHint = ""
        val type = repository.getById(id)?.type ?: MediaType.DOUYIN
        // Saves the full id order on each load, so resume state tracks the current item within the
        // feed.
        settings.saveResume(type, id, items.map { it.second })
        settings.markPlayback(type)
        val nextId = items.getOrNull(settled + 1)?.second
        val prevId = items.getOrNull(settled - 1)?.second
        withContext(Dispatchers.IO) {
            listOfNotNull(nextId, prevId).forEach { repository.getById(it) }
        }
    }

    // fill takes priority over zoom; with neither set, the video fits inside the view.
    val resize = when {
        fill -> AspectRatioFrameLayout.RESIZE_MODE_FILL
        zoom -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
    }

    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        // Neighbouring pages are composed for smooth swipes, but only the settled page hosts the
        // PlayerView, so the shared player is attached to one surface at a time.
        VerticalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxSize()
                .clipToBounds(),
            beyondViewportPageCount = 1,
        ) { page ->
            Box(
                Modifier
                    .fillMaxSize()
                    .clipToBounds()
                    .background(Color.Black)
                    .pointerInput(page) {
                        detectTapGestures(
                            onTap = {
                                if (page == pagerState.settledPage) {
                                    if (player.isPlaying) player.pause() else player.play()
                                }
                            },
                        )
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                if (page == pagerState.settledPage) {
                    AndroidView(
                        factory = { ctx ->
                            (LayoutInflater.from(ctx).inflate(R.layout.view_player_screen, null, false) as PlayerView).apply {
                                this.player = player
                                useController = false
                                resizeMode = resize
                                setShutterBackgroundColor(android.graphics.Color.BLACK)
                                setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                                isClickable = false
                                isFocusable = false
                            }
                        },
                        update = {
                            it.player = player
                            it.resizeMode = resize
                        },
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }

        // A dim overlay with a spinner covers the feed while an import runs; without a download,
        // any remaining hint (a failure message) is shown centred on its own.
        if (downloading) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.45f)),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    CircularProgressIndicator(color = Color.White)
                    Spacer(Modifier.height(12.dp))
                    Text(
                        downloadHint.ifBlank { "正在下载到本地…" },
                        color = Color.White,
                        fontSize = 15.sp,
                    )
                }
            }
        } else if (downloadHint.isNotBlank()) {
            Text(
                downloadHint,
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
                fontSize = 15.sp,
            )
        }

        // Shown on a pause or after a playback error; hidden while a download is running so delete
        // and edit can't act on an item mid-import.
        PauseActionBar(
            show = (controlsVisible || paused) && !downloading,
            onDelete = {
                if (items.isEmpty()) {
                    // Removes the settled item from the repository and the list, then leaves the
                    // screen if nothing remains.
                    onBack()
                    return@PauseActionBar
                }
                val page = pagerState.settledPage.coerceIn(0, items.lastIndex)
                val id = items[page].second
                repository.remove(id)
                val next = items.toMutableList().apply { removeAt(page) }
                if (next.isEmpty()) {
                    onBack()
                } else {
                    items = next
                    // Setting lastPage to -1 stops the next load from saving the current position
                    // under whichever item now occupies this index.
                    lastPage = -1
                    scope.launch {
                        // Stays on the same index, clamped to the new end; deleting page 2 of 3
                        // moves to page 1.
                        pagerState.scrollToPage(page.coerceAtMost(next.lastIndex))
                    }
                }
            },
            onBack = onBack,
            onEdit = {
                val page = pagerState.settledPage.coerceIn(0, (items.size - 1).coerceAtLeast(0))
                val id = items.getOrNull(page)?.second ?: return@PauseActionBar
                val media = repository.getById(id) ?: return@PauseActionBar
                val activity = context as? ComponentActivity ?: return@PauseActionBar
                fun openEditor(m: LocalMedia) {
                    TorriVioApp.beginInAppNavigation()
                    activity.startActivity(
                        Intent(activity, VideoEditActivity::class.java).apply {
                            putExtra("uri", m.uri.toString())
                            putExtra("title", m.title)
                            putExtra("folderId", m.folderId)
                            putExtra("mediaId", m.id)
                        },
                    )
                }
                if (media.isLocalFile) {
                    // A local item opens the editor at once; a remote one is first imported to a
                    // local file, with the overlay shown meanwhile.
                    openEditor(media)
                } else {
                    downloading = true
                    downloadHint = "正在下载以便剪辑…"
                    scope.launch {
                        val fresh = withContext(Dispatchers.IO) {
                            repository.importFromUrl(com.torrivio.player.data.videoUrlToPlay(id), null)
                        }
                        downloading = false
                        downloadHint = ""
                        if (fresh != null && fresh.isLocalFile) {
                            val updated = items.toMutableList()
                            // The index captured before the download is bounds-checked, because
                            // the list may have shrunk while the import ran.
                            if (page in updated.indices) {
                                updated[page] = fresh.uri to fresh.id
                            }
                            items = updated
                            openEditor(fresh)
                        } else {
                            // A failed or non-local import leaves the item unchanged and shows a
                            // hint instead of opening the editor.
                            downloadHint = "请先下载到本地再剪辑"
                        }
                    }
                }
            },
        )
    }
}
