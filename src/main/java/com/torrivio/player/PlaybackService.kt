package com.torrivio.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.MediaType
import com.torrivio.player.data.SettingsStore

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 前台音乐播放：持有唯一的音乐播放器，离开播放页也继续放。 */
class PlaybackService : Service() {
    /** 正在播放条看到的状态。 */
    data class NowPlaying(val active: Boolean = false, val title: String = "", val playing: Boolean = false)

    private var exo: ExoPlayer? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
        exo = ExoPlayer.Builder(this).build().apply {
            addListener(object : Player.Listener {
                override fun onEvents(player: Player, events: Player.Events) = publish()
            })
        }
        _player.value = exo
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val p = exo ?: return START_NOT_STICKY
        when (intent?.action) {
            ACTION_PLAY -> {
                // MusicActivity 转来的播放列表：ids / playlist / titles / index
                val uris = intent.getStringArrayListExtra("playlist").orEmpty()
                if (uris.isEmpty()) return START_NOT_STICKY
                val ids = intent.getStringArrayListExtra("ids").orEmpty()
                val titles = intent.getStringArrayListExtra("titles").orEmpty()
                val repo = MediaRepository.getInstance(this)
                val items = uris.mapIndexed { i, u ->
                    val id = ids.getOrNull(i) ?: u
                    val meta = MediaMetadata.Builder()
                        .setTitle(titles.getOrNull(i) ?: repo.getById(id)?.title)
                        .setArtist(repo.getById(id)?.artist?.ifBlank { null })
                        .build()
                    MediaItem.Builder().setMediaId(id).setUri(u).setMediaMetadata(meta).build()
                }
                val index = intent.getIntExtra("index", 0).coerceIn(0, items.lastIndex)
                val settings = SettingsStore(this)
                p.setMediaItems(items, index, 0L)
                applyPlayMode(p, settings.musicPlayMode)
                p.prepare()
                p.play()
                // 有声小说的音频记为 NOVEL，“继续观看”按类型回到这里
                settings.markPlayback(repo.getById(ids.getOrNull(index) ?: "")?.type ?: MediaType.MUSIC)
                startForegroundSafe()
            }
            ACTION_TOGGLE -> if (p.mediaItemCount == 0) stopSelf() else toggle(p)
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** 服务结束：放掉播放器，正在播放条随之消失，“回播”也不再指向音乐。 */
    override fun onDestroy() {
        exo?.release(); exo = null; _player.value = null; _state.value = NowPlaying()
        SettingsStore(this).clearPlayback()
        super.onDestroy()
    }

    private fun publish() {
        val p = exo ?: return
        _state.value = NowPlaying(active = p.mediaItemCount > 0, title = p.mediaMetadata.title?.toString().orEmpty(), playing = p.isPlaying)
        if (p.mediaItemCount > 0) getSystemService(NotificationManager::class.java)?.notify(NOTIFY_ID, buildNotification())
    }

    private fun startForegroundSafe() = ServiceCompat.startForeground(this, NOTIFY_ID, buildNotification(), if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else 0)
    private fun ensureChannel() = getSystemService(NotificationManager::class.java)?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "音乐", NotificationManager.IMPORTANCE_LOW))
    private fun buildNotification(): Notification {
        val s = _state.value
        // 点通知回到播放页（不带参数 = 接上当前播放）
        val content = PendingIntent.getActivity(this, 0, Intent(this, MusicActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val toggle = PendingIntent.getService(this, 1, Intent(this, PlaybackService::class.java).setAction(ACTION_TOGGLE), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.ic_stat_play).setContentTitle(s.title.ifBlank { "正在播放" }).setOngoing(s.playing).setOnlyAlertOnce(true).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setContentIntent(content).addAction(if (s.playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play, if (s.playing) "暂停" else "播放", toggle).setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE).build()
    }

    companion object {
        const val ACTION_PLAY = "com.torrivio.player.action.PLAY"; const val ACTION_TOGGLE = "com.torrivio.player.action.TOGGLE"
        private const val CHANNEL_ID = "torrivio_music"; private const val NOTIFY_ID = 78
        // 放在 companion：正在播放条和播放页不用绑定服务就能读到
        private val _state = MutableStateFlow(NowPlaying()); val state: StateFlow<NowPlaying> = _state.asStateFlow()
        private val _player = MutableStateFlow<Player?>(null); val player: StateFlow<Player?> = _player.asStateFlow()

        /** 播放/暂停。playWhenReady 而不是 isPlaying：缓冲中按一下也是暂停；出错停下的先重新 prepare 再放。 */
        fun toggle(player: Player) = if (player.playWhenReady && player.playerError == null) player.pause() else { player.prepare(); player.play() }

        /** 播放模式：order 顺序 / shuffle 随机 / loop 单曲循环。 */
        fun applyPlayMode(player: Player, mode: String) {
            player.shuffleModeEnabled = mode == "shuffle"
            player.repeatMode = if (mode == "loop") Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        }
    }
}
