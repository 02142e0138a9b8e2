package com.torrivio.player

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.FlagSet
import androidx.media3.common.Player
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.LyricLine
import com.torrivio.player.data.LyricsStore
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.SettingsStore
import com.torrivio.player.ui.theme.TorriVioPlayerTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 音乐播放页：列表交给 PlaybackService，本页只显示和操控它的播放器。 */
class MusicActivity : ComponentActivity() {

    override fun onStart() { super.onStart(); abortIfLocked() }
    override fun onResume() { super.onResume(); enforceAppLock() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (abortIfLocked()) return
        val playlist = intent.getStringArrayListExtra("playlist")
        if (!playlist.isNullOrEmpty()) {
            // 旋转重建时不重新开播
            if (savedInstanceState == null) {
                startService(Intent(this, PlaybackService::class.java).setAction(PlaybackService.ACTION_PLAY).putExtras(intent))
            }
        } else if (PlaybackService.player.value == null) {
            // 不带参数（正在播放条 / 通知）且没有在放的：没什么可接
            finish(); return
        }
        setContent { TorriVioPlayerTheme { MusicScreen(SettingsStore(this)) { finish() } } }
    }
}

private val playModes = listOf("order" to "顺序播放", "shuffle" to "随机播放", "loop" to "单曲循环")

@Composable
internal fun MusicScreen(settings: SettingsStore, onBack: () -> Unit) {
    val context = LocalContext.current
    val player = PlaybackService.player.collectAsState().value
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (player == null) return@Box
        val playing = remember { mutableStateOf(false) }
        val title = remember { mutableStateOf("") }
        val artist = remember { mutableStateOf("") }
        val mediaId = remember { mutableStateOf("") }
        val indexText = remember { mutableStateOf("") }
        val dragging = remember { mutableStateOf(false) }
        val position = remember { mutableLongStateOf(0L) }
        val duration = remember { mutableLongStateOf(0L) }
        val cover = remember { mutableStateOf<ImageBitmap?>(null) }
        val lyrics = remember { mutableStateOf<List<LyricLine>>(emptyList()) }
        val hint = remember { mutableStateOf("") }
        var mode by remember { mutableStateOf(settings.musicPlayMode) }
        val scope = rememberCoroutineScope()

        DisposableEffect(player) {
            val listener = MusicPlayerListener(context, playing, title, artist, mediaId, indexText, dragging, position, duration)
            player.addListener(listener)
            // 先把当前状态抄一遍（接上已在放的歌）
            listener.onEvents(player, Player.Events(FlagSet.Builder().build()))
            onDispose { player.removeListener(listener) }
        }
        // 播放中每 300ms 跟一次进度（歌词高亮、进度条）
        LaunchedEffect(player, playing.value) {
            while (playing.value) {
                if (!dragging.value) position.longValue = player.currentPosition.coerceAtLeast(0L)
                delay(300)
            }
        }
        val media = remember(mediaId.value) { MediaRepository.getInstance(context).getById(mediaId.value) }
        LaunchedEffect(mediaId.value) {
            cover.value = withContext(Dispatchers.IO) { loadThumbnail(context, media) }
            lyrics.value = emptyList()
            fetchLyrics(player, lyrics, context, hint, duration, title, artist, media, false)
        }

        val lines = lyrics.value
        val pos = position.longValue
        // 全无时间戳的歌词不高亮
        val currentLyric = if (lines.none { it.timeMs > 0L }) -1 else lines.indexOfLast { it.timeMs <= pos }
        val listState = rememberLazyListState()
        LaunchedEffect(currentLyric) { if (currentLyric >= 0) listState.animateScrollToItem((currentLyric - 3).coerceAtLeast(0)) }

        Column(Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = Color.White) }
                Spacer(Modifier.weight(1f))
                Text(indexText.value, color = Color.Gray, fontSize = 14.sp)
                TextButton(onClick = {
                    // 顺序 → 随机 → 单曲循环 → 顺序
                    val next = playModes[(playModes.indexOfFirst { it.first == mode } + 1) % playModes.size].first
                    settings.musicPlayMode = next
                    mode = settings.musicPlayMode
                    PlaybackService.applyPlayMode(player, mode)
                }) { Text(playModes.first { it.first == mode }.second, color = Color.White) }
            }
            Box(Modifier.padding(top = 8.dp).size(200.dp).clip(RoundedCornerShape(12.dp)).background(Color.DarkGray)) {
                cover.value?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            }
            Text(title.value, color = Color.White, fontSize = 20.sp, modifier = Modifier.padding(top = 12.dp))
            Text(artist.value.ifBlank { "未知歌手" }, color = Color.Gray, fontSize = 14.sp)
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                if (lines.isEmpty()) {
                    Text(hint.value.ifBlank { "暂无歌词" }, color = Color.Gray, fontSize = 14.sp)
                } else {
                    LazyColumn(Modifier.fillMaxSize(), state = listState) {
                        items(
                            count = lines.size,
                            key = LyricItemKey({ i, line -> "$i:${line.timeMs}" }, lines),
                            contentType = LyricItemContentType(lines),
                        ) { index -> with(LyricItemContent(lines, currentLyric)) { invoke(index) } }
                    }
                }
            }
            TextButton(onClick = {
                scope.launch { refreshLyrics(media, player, lyrics, context, hint, duration, title, artist) }
            }) { Text("重新搜索歌词", color = Color.Gray, fontSize = 13.sp) }
            Slider(
                value = pos.toFloat().coerceIn(0f, duration.longValue.toFloat().coerceAtLeast(1f)),
                onValueChange = { dragging.value = true; position.longValue = it.toLong() },
                onValueChangeFinished = { player.seekTo(position.longValue); dragging.value = false },
                valueRange = 0f..duration.longValue.toFloat().coerceAtLeast(1f),
                colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = Color.White),
                modifier = Modifier.fillMaxWidth(),
            )
            Row(Modifier.fillMaxWidth().padding(bottom = 16.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                // 放不了的一首之后播放器停在 IDLE：prepare 让换到的那首接着放（没出错时什么也不做）
                IconButton(onClick = { player.seekToPreviousMediaItem(); player.prepare() }) { Icon(Icons.Default.SkipPrevious, "上一首", tint = Color.White) }
                IconButton(onClick = { PlaybackService.toggle(player) }) { PlayPauseIcon(playing).Content() }
                IconButton(onClick = { player.seekToNextMediaItem(); player.prepare() }) { Icon(Icons.Default.SkipNext, "下一首", tint = Color.White) }
            }
        }
    }
}

/**
 * 歌词：先看本地（同名 .lrc、按 id 存下的、内嵌），没有或 force 时上网搜，搜到就存下。
 * 搜索期间换了歌，结果不再套到新歌上。
 */
internal suspend fun fetchLyrics(
    player: Player,
    lyrics: MutableState<List<LyricLine>>,
    context: Context,
    hint: MutableState<String>,
    durationState: MutableLongState,
    titleState: MutableState<String>,
    artistState: MutableState<String>,
    media: LocalMedia?,
    force: Boolean,
) {
    if (media == null) return
    if (!force) {
        val local = withContext(Dispatchers.IO) { loadLyrics(context, media) }
        if (local.isNotEmpty()) { lyrics.value = local; hint.value = ""; return }
    }
    hint.value = "正在搜索歌词…"
    // 播放器只能在主线程碰
    val durationMs = durationState.longValue.takeIf { it > 0L } ?: withContext(Dispatchers.Main) { player.duration }.coerceAtLeast(0L)
    val found = withContext(Dispatchers.IO) {
        LyricsStore.searchOnline(titleState.value.ifBlank { media.title }, artistState.value.ifBlank { media.artist }, durationMs)
            .also { LyricsStore.save(context, media, it) }
    }
    withContext(Dispatchers.Main) {
        if (player.currentMediaItem?.mediaId != media.id) return@withContext
        if (found.isNotEmpty()) { lyrics.value = found; hint.value = "" } else hint.value = "没有找到歌词"
    }
}
