/*
 * Reads a text book aloud in a foreground service using the platform TextToSpeech engine. Intents
 * carrying the ACTION_* constants load, toggle, skip, seek, change rate or stop. A load splits the
 * text into chunks on a worker thread, and the utterance listener moves to the next chunk each
 * time one finishes. Chunks, index, playing and rate are changed on the main thread. Most changes
 * save the chunk index as progress and call publish, which feeds the companion StateFlow, the
 * media session and the notification. Speech waits for onInit, and a load that finishes earlier
 * sets pendingStart.
 */
package com.torrivio.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.NovelLoader

import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 持久前台后台听书引擎。 */
class AudiobookService : Service(), TextToSpeech.OnInitListener {
    /**
     * Snapshot for observers: index is zero-based into the chunks, total is the chunk count and
     * preview is the full text of the current chunk.
     */
    data class State(val active: Boolean = false, val playing: Boolean = false, val title: String = "", val index: Int = 0, val total: Int = 0, val preview: String = "", val rate: Float = 1f, val status: String = "")

    private var tts: TextToSpeech? = null; private var ready = false; private var pendingStart = false
    private val main = Handler(Looper.getMainLooper())
    /**
     * index points into chunks; while mediaId is null, saveProgress writes nothing.
     */
    private lateinit var repository: MediaRepository; private var mediaSession: MediaSessionCompat? = null; private var chunks = emptyList<String>(); private var index = 0; private var mediaId: String? = null; private var title = "听书"; private var playing = false; private var rate = 1f
    override fun onCreate() { super.onCreate(); repository = MediaRepository.getInstance(this); ensureChannel(); mediaSession = MediaSessionCompat(this, CHANNEL_ID).apply { setCallback(object : MediaSessionCompat.Callback() { override fun onPlay() = speakCurrent(); override fun onPause() = pause(); override fun onSkipToNext() = skip(1); override fun onSkipToPrevious() = skip(-1) }); isActive = true }; tts = TextToSpeech(this, this) }

    override fun onInit(status: Int) {
        // If init fails, ready stays false, loads only set pendingStart and the status explains
        // why.
        ready = status == TextToSpeech.SUCCESS
        if (ready) {
            tts?.let { engine ->
                val result = engine.setLanguage(Locale.SIMPLIFIED_CHINESE)
                // Falls back to generic Chinese when the simplified locale lacks data or support.
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) engine.setLanguage(Locale.CHINESE)
                engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    // These run on the engine's thread; each hands its work to the main thread,
                    // where next, seek and pause change index and playing too.
                    override fun onStart(utteranceId: String?) { main.post { playing = true; publish() } }
                    // A completion that arrives after a pause is ignored. Otherwise the next chunk
                    // is spoken, or after the last chunk playback ends, progress is saved and the
                    // notification is detached from the foreground but kept.
                    override fun onDone(utteranceId: String?) { main.post { if (!playing) return@post; if (index + 1 < chunks.size) { index += 1; speakCurrent() } else { playing = false; saveProgress(); publish(); stopForeground(STOP_FOREGROUND_DETACH) } } }
                    @Deprecated("Deprecated in Java")
                    override fun onError(utteranceId: String?) { main.post { playing = false; publish() } }
                })
                // A load that completed before the engine was ready starts now.
                if (pendingStart) { pendingStart = false; speakCurrent() }
            }
        } else _state.value = _state.value.copy(status = "系统没有可用的朗读引擎")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // Resuming calls speakCurrent, which restarts the current chunk from its beginning.
            ACTION_TOGGLE -> if (playing) pause() else speakCurrent()
            ACTION_LOAD -> {
                title = intent.getStringExtra(EXTRA_TITLE) ?: "听书"; mediaId = intent.getStringExtra(EXTRA_ID)
                // The service outlives a switch of space, so the book is looked up in the space
                // open now.
                repository = MediaRepository.getInstance(this)
                // A load without a URI still replaces title and mediaId but keeps the old chunks.
                val uri = intent.getStringExtra(EXTRA_URI)?.let(Uri::parse) ?: return START_STICKY
                // lastPosition is used as a chunk index, matching what saveProgress passes to
                // updateProgress. An unknown id starts at 0.
                val initial = mediaId?.let { repository.getById(it)?.lastPosition } ?: 0L
                // The text loads on a plain thread and is handed to the main thread, where onInit
                // checks ready and pendingStart. The saved index is clamped, so 12 with 5 chunks
                // resumes at chunk 4, and no chunks gives 0.
                startForegroundSafe(); Thread { val text = NovelLoader.load(this, uri); val loaded = NovelLoader.split(text); main.post { chunks = loaded; index = initial.toInt().coerceIn(0, (chunks.size - 1).coerceAtLeast(0)); publish(); if (ready) speakCurrent() else pendingStart = true } }.start()
            }
            ACTION_NEXT -> skip(1); ACTION_PREV -> skip(-1)
            // Rate is clamped, so 2.5 becomes 1.8 and 0.3 becomes 0.6. While playing, the current
            // chunk is spoken again at the new rate.
            ACTION_RATE -> { rate = (intent.getFloatExtra(EXTRA_RATE, 1f)).coerceIn(0.6f, 1.8f); tts?.setSpeechRate(rate); if (playing) speakCurrent(); publish() }
            // A seek without an index extra keeps the current index. -3 clamps to 0, and 20 with 8
            // chunks becomes 7.
            ACTION_SEEK -> { index = (intent.getIntExtra(EXTRA_INDEX, index)).coerceIn(0, (chunks.size - 1).coerceAtLeast(0)); if (playing) speakCurrent() else publish(); saveProgress() }
            // pause saves progress first; stopSelf then leads to onDestroy, which resets the
            // shared state.
            ACTION_STOP -> { pause(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() }
        }
        // After the system kills and restarts a sticky service, the intent can be null, which
        // matches no branch.
        return START_STICKY
    }
    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * Resetting to the default State lets observers see the player as inactive once the service is
     * gone.
     */
    override fun onDestroy() { saveProgress(); playing = false; tts?.stop(); tts?.shutdown(); tts = null; mediaSession?.isActive = false; mediaSession?.release(); mediaSession = null; _state.value = State(); super.onDestroy() }

    /**
     * QUEUE_FLUSH drops any utterance in progress, and index 3 is spoken with the id chunk_3.
     * Foreground is requested again because onDone detaches it at the end of the book.
     */
    private fun speakCurrent() { if (chunks.isEmpty()) return; startForegroundSafe(); playing = true; tts?.setSpeechRate(rate); tts?.speak(chunks[index], TextToSpeech.QUEUE_FLUSH, null, "chunk_$index"); saveProgress(); publish() }
    private fun pause() { playing = false; tts?.stop(); saveProgress(); publish() }
    /**
     * Clamped to the ends: skip(-1) at index 0 stays 0, and skip(1) at index 9 of 10 chunks stays
     * 9.
     */
    private fun skip(delta: Int) { if (chunks.isEmpty()) return; index = (index + delta).coerceIn(0, chunks.lastIndex); if (playing) speakCurrent() else { saveProgress(); publish() } }
    private fun saveProgress() { mediaId?.let { repository.updateProgress(it, index.toLong()) } }
    /**
     * The notification is posted only once chunks exist. Before that, the notification from
     * startForegroundSafe shows the placeholder text.
     */
    private fun publish() { _state.value = State(active = chunks.isNotEmpty(), playing = playing, title = title, index = index, total = chunks.size, preview = chunks.getOrNull(index).orEmpty(), rate = rate, status = if (chunks.isEmpty()) "正在准备听书…" else ""); updateSession(); if (chunks.isNotEmpty()) getSystemService(NotificationManager::class.java)?.notify(NOTIFY_ID, buildNotification()) }
    /**
     * Duration is the chunk count (at least 1) and position is the index, so session progress
     * counts chunks rather than time. Speed is 1 while playing and 0 otherwise.
     */
    private fun updateSession() { val session = mediaSession ?: return; session.setMetadata(MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_TITLE, title).putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "私影").putLong(MediaMetadataCompat.METADATA_KEY_DURATION, chunks.size.toLong().coerceAtLeast(1L)).build()); session.setPlaybackState(PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or PlaybackStateCompat.ACTION_STOP).setState(if (playing) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED, index.toLong(), if (playing) 1f else 0f).build()) }
    /**
     * On API 29 and above the media playback foreground type is declared; older versions pass 0.
     */
    private fun startForegroundSafe() = ServiceCompat.startForeground(this, NOTIFY_ID, buildNotification(), if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else 0)
    private fun ensureChannel() = getSystemService(NotificationManager::class.java)?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "听书", NotificationManager.IMPORTANCE_LOW))
    private fun buildNotification(): Notification {
        val content = PendingIntent.getActivity(this, 0, Intent(this, ReaderActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val preview = chunks.getOrNull(index).orEmpty().take(40)
        // The preview is cut to 40 characters. The compact view shows actions 0 to 2: previous,
        // toggle and next. The notification is ongoing only while playing, so a paused one can be
        // dismissed.
        return NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.ic_stat_play).setContentTitle(title).setContentText(if (chunks.isEmpty()) "准备中" else "${index + 1}/${chunks.size}  $preview").setOngoing(playing).setOnlyAlertOnce(true).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setContentIntent(content).addAction(android.R.drawable.ic_media_previous, "上一章", serviceIntent(2, ACTION_PREV)).addAction(if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play, if (playing) "暂停" else "播放", serviceIntent(1, ACTION_TOGGLE)).addAction(android.R.drawable.ic_media_next, "下一章", serviceIntent(3, ACTION_NEXT)).setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE).apply { mediaSession?.sessionToken?.let { setStyle(androidx.media.app.NotificationCompat.MediaStyle().setMediaSession(it).setShowActionsInCompactView(0, 1, 2)) } }.build()
    }
    /**
     * Each action gets its own request code: 1 toggle, 2 previous, 3 next.
     */
    private fun serviceIntent(requestCode: Int, action: String): PendingIntent = PendingIntent.getService(this, requestCode, Intent(this, AudiobookService::class.java).setAction(action), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    companion object {
        const val ACTION_LOAD = "com.torrivio.player.tts.LOAD"; const val ACTION_TOGGLE = "com.torrivio.player.tts.TOGGLE"; const val ACTION_NEXT = "com.torrivio.player.tts.NEXT"; const val ACTION_PREV = "com.torrivio.player.tts.PREV"; const val ACTION_SEEK = "com.torrivio.player.tts.SEEK"; const val ACTION_RATE = "com.torrivio.player.tts.RATE"; const val ACTION_STOP = "com.torrivio.player.tts.STOP"
        const val EXTRA_TITLE = "title"; const val EXTRA_URI = "uri"; const val EXTRA_ID = "id"; const val EXTRA_INDEX = "index"; const val EXTRA_RATE = "rate"
        private const val CHANNEL_ID = "torrivio_tts"; private const val NOTIFY_ID = 77
        // Because onBind returns null, this companion flow is how callers observe playback; it
        // outlives each service instance.
        private val _state = MutableStateFlow(State()); val state: StateFlow<State> = _state.asStateFlow()
    }
}
