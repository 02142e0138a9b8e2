/*
 * Hosts the Compose UI and turns user actions into system screens and child activities. Share
 * text, resume counts, uninstall-protection changes and the resume cover are published through
 * MutableStateFlow fields that the Compose content can observe. Uninstall protection is switched
 * through two activity-result launchers, and each launch is first marked with
 * TorriVioApp.beginInAppNavigation. onResume decides whether to show the fingerprint prompt, and a
 * successful scan enters the space bound to that finger before unlocking the session. openItem
 * saves a resume record and playlist for each media type and starts the matching page;
 * resumeLastPlayback rebuilds that call from the saved record.
 */
package com.torrivio.player

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentActivity
import com.torrivio.player.data.AppSpace
import com.torrivio.player.data.AuthSession
import com.torrivio.player.data.License
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.MediaType
import com.torrivio.player.data.SettingsStore
import com.torrivio.player.data.isAudioItem
import com.torrivio.player.ui.theme.TorriVioPlayerTheme
import com.torrivio.player.utils.WallpaperHelper
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 宿主 Activity：用 Compose 渲染界面，接收分享文本，
 * 负责卸载保护开关、指纹解锁和拉起各类播放/阅读页面。
 */
class MainActivity : FragmentActivity() {

    /** 是否正由本页拉起子页面；onStart 时重置。 */
    private var launchingChild = false

    /** 每次 onResume 时 +1，供页面刷新状态。 */
    val resumeTick = MutableStateFlow(0)

    /** 卸载保护设置页返回时 +1，用来刷新开关。 */
    val uninstallTick = MutableStateFlow(0)

    /** 分享菜单收到文本时写入。 */
    val pendingShare = MutableStateFlow<String?>(null)

    /** 从后台回来时盖在内容上的封面开关；onRestart 和没有可继续项时清掉。 */
    val coverForResume = MutableStateFlow(false)

    /** 激活设备管理器后，按实际结果保存卸载保护开关。 */
    private val addAdminLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The switch is saved from UninstallProtect.isAdmin, not from the result code, so the
        // stored value matches whether admin rights were actually granted, even if the user backed
        // out of the system screen.
        val on = UninstallProtect.isAdmin(this)
        SettingsStore(this).uninstallProtect = on
        // Bumped on every return, success or not, so the UI switch re-reads the stored value and
        // snaps back after a refusal.
        uninstallTick.value++
        if (on) {
            Toast.makeText(
                this,
                "卸载保护已开启。请再打开无障碍里的「私影」，别人卸载时才会立刻要密码。",
                Toast.LENGTH_LONG
            ).show()
            // On success the user is sent straight on to accessibility settings, which is the
            // second step the toast asks for.
            UninstallProtect.openAccessibilitySettings(this)
        } else {
            Toast.makeText(this, "未激活设备管理器，卸载保护没有开启", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Protection is cleared only when the verification screen returns RESULT_OK. Any other result
     * leaves the setting on, but uninstallTick is still bumped so the switch redraws from storage.
     */
    private val turnOffProtectLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            SettingsStore(this).uninstallProtect = false
            Toast.makeText(this, "已关闭卸载保护", Toast.LENGTH_SHORT).show()
        }
        uninstallTick.value++
    }

    fun requestEnableUninstallProtect() {
        // Marked as in-app navigation before the system screen opens, so TorriVioApp does not treat
        // it as leaving.
        TorriVioApp.beginInAppNavigation()
        addAdminLauncher.launch(UninstallProtect.enableIntent(this))
    }

    fun requestDisableUninstallProtect() {
        TorriVioApp.beginInAppNavigation()
        turnOffProtectLauncher.launch(UninstallProtect.verifyIntent(this, "turn_off", false))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        hideStatusBar()
        // Handles a share that started the activity; shares that arrive while it is already
        // running come through onNewIntent instead.
        ingestShare(intent)
        // 「壁纸随机轮播」开启且本地有图才启动；否则不启动。
        val rotateSettings = SettingsStore(applicationContext, "main")
        if (rotateSettings.wallpaperRotate &&
            MediaRepository.getInstance(applicationContext)
                .getByType(MediaType.IMAGE).isNotEmpty()
        ) {
            WallpaperHelper.startRotate(this)
        }
        setContent {
            TorriVioPlayerTheme {
                MainActivityContent(this@MainActivity)()
            }
        }
    }

    /**
     * 应用内隐藏顶部状态栏。
     * - WindowCompat.setDecorFitsSystemWindows(false)：内容延伸到整块屏幕
     * - FLAG_FULLSCREEN
     * - insetsController 隐藏状态栏，滑动时临时显示
     */
    private fun hideStatusBar() {
        // Called from onCreate and again from each onResume, so the hidden status bar is reapplied
        // every time the activity returns to the foreground.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.statusBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this newest intent rather than the one that
        // first launched the activity.
        setIntent(intent)
        ingestShare(intent)
    }

    /** 分享菜单发来的纯文本，去掉首尾空白后非空才写入。 */
    private fun ingestShare(intent: Intent?) {
        if (intent?.action != Intent.ACTION_SEND) return
        // Example: EXTRA_TEXT "  abc  " is stored as "abc". A null or whitespace-only extra
        // becomes empty, so pendingShare keeps whatever value it held before.
        val url = intent.getStringExtra(Intent.EXTRA_TEXT)?.trim().orEmpty()
        if (url.isNotEmpty()) {
            pendingShare.value = url
        }
    }

    /** 页面再次可见时重置子页面标记。 */
    override fun onStart() {
        super.onStart()
        launchingChild = false
    }

    override fun onRestart() {
        super.onRestart()
        // 从后台再次回到前台：撤掉封面
        coverForResume.value = false
    }

    override fun onResume() {
        super.onResume()
        hideStatusBar()
        // Incremented before any early return below, so its value counts every resume. The check
        // for 1 further down relies on this to detect the first resume.
        resumeTick.value++
        val settings = SettingsStore(this, "main")
        // 许可无效时不弹指纹
        if (!License.ensureAndActive(settings)) return
        // The prompt needs every gate to pass: an active license, usable biometrics, fingerprint
        // enabled for the current space, a lock required, and a session that is not already
        // unlocked.
        val bioReady = canUseBiometric()
        val needLock = appNeedsLock(this)
        if (!bioReady || !FingerprintBinder.enabledForCurrent(this) || !needLock) return
        if (AuthSession.isUnlocked()) return
        // On the first resume the lock screen's own effect prompts when the main space's
        // fingerprint is on; a second request now would cancel the prompt it just started.
        if (resumeTick.value == 1 && FingerprintBinder.anyEnabled(this)) return
        // 等这轮生命周期走完再弹指纹
        window.decorView.post {
            // Checked again inside the posted block because the session may have been unlocked
            // between posting and running.
            if (!AuthSession.isUnlocked()) {
                // appLockEnabled is passed as hasPin, which picks the prompt's negative button
                // label.
                promptFingerprint(settings.appLockEnabled, ::afterFingerprintUnlock)
            }
        }
    }

    override fun onStop() {
        // 没解锁就把等待中的指纹框关掉。
        if (!AuthSession.isUnlocked()) FingerprintBinder.cancel()
        super.onStop()
    }

    /** 指纹通过后，才真正切进对应空间。 */
    internal fun afterFingerprintUnlock(fingerId: Int) {
        // The space is switched first, so it is already the finger's space when the session is
        // reported as unlocked.
        AppSpace.enter(FingerprintBinder.spaceFor(this, fingerId))
        AuthSession.unlock()
    }

    /** 录入指纹，结果回调 onDone；出错时回调 false。 */
    fun enrollFingerprint(forVault: Boolean, onDone: (Boolean) -> Unit) {
        // runCatching only catches exceptions thrown while enroll is running; a failure reported
        // later reaches onDone through enroll itself.
        runCatching {
            FingerprintBinder.enroll(this, forVault, onDone)
        }.onFailure { onDone(false) }
    }

    fun clearFingerprint(forVault: Boolean) {
        FingerprintBinder.clear(this, forVault)
    }

    /** 用户主动离开（如按 Home 键）时触发。 */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        TorriVioApp.onPossibleLeave()
    }

    /**
     * 在应用内拉起子 Activity，先标记为应用内跳转，让 TorriVioApp 不当成离开。
     */
    fun launchChild(intent: Intent) {
        launchingChild = true
        TorriVioApp.beginInAppNavigation()
        startActivity(intent)
    }

    // ===== 指纹 =====

    internal fun canUseBiometric(): Boolean {
        // The fully qualified name calls the package-level function of the same name rather than
        // this member, which would otherwise call itself forever.
        return com.torrivio.player.canUseBiometric(this)
    }

    /**
     * 弹出指纹验证；有密码时否定按钮为「使用密码」，否则为「取消」。
     * 出错时静默忽略。
     */
    internal fun promptFingerprint(hasPin: Boolean, onOk: (fingerId: Int) -> Unit) {
        runCatching {
            FingerprintBinder.authenticate(
                this,
                "指纹解锁",
                "验证指纹",
                if (hasPin) "使用密码" else "取消",
                onOk
            )
        }
    }

    /**
     * random 时当前项排首位、其余打乱；否则原样返回 list。
     */
    private fun arrangePlaylist(
        list: List<LocalMedia>,
        start: LocalMedia,
        random: Boolean
    ): List<LocalMedia> {
        // Example: list [A,B,C,D], start C, random on → C followed by a shuffle of A,B,D, such as
        // [C,D,A,B]. Items are matched by id, so copies of the start's id are dropped. If start is
        // not in the list, it is still put first and the result grows by one.
        if (!random) return list
        // 当前项排首位，其余随机
        val others = list.filter { it.id != start.id }.shuffled()
        return listOf(start) + others
    }

    /** 播放内容：记住播放列表、标记继续位置、拉起对应页面。 */
    internal fun openItem(media: LocalMedia, list: List<LocalMedia>) {
        // Set before the when, so every branch's startActivity counts as in-app navigation.
        launchingChild = true
        TorriVioApp.beginInAppNavigation()
        when (media.type) {
            MediaType.NOVEL -> {
                // The resume record keeps the ids of the whole list, including non-audio entries,
                // even when only audio is handed to the player.
                SettingsStore(this).saveResume(media.type, media.id, list.map { it.id })
                if (media.isAudioItem) {
                    // Example: list [text1, audio1, audio2] with media audio2 → audioList [audio1,
                    // audio2] and index 1. If no entries are audio, the single item is played.
                    val audioList = list.filter { it.isAudioItem }.ifEmpty { listOf(media) }
                    Intent(this, MusicActivity::class.java).apply {
                        // 授予目标页读取 uri 的权限
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        // ids, playlist and titles are parallel lists in the same order, and index
                        // points into them.
                        putStringArrayListExtra("ids", audioList.map { it.id }.toCollection(ArrayList()))
                        putStringArrayListExtra("playlist", audioList.map { it.uri.toString() }.toCollection(ArrayList()))
                        putStringArrayListExtra("titles", audioList.map { it.title }.toCollection(ArrayList()))
                        putExtra("index", audioList.indexOf(media).coerceAtLeast(0))
                        putExtra("title", media.title)
                        startActivity(this)
                    }
                } else {
                    Intent(this, ReaderActivity::class.java).apply {
                        // 授予目标页读取 uri 的权限
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        putExtra("id", media.id)
                        putExtra("title", media.title)
                        putExtra("uri", media.uri.toString())
                        startActivity(this)
                    }
                }
            }
            MediaType.MUSIC -> {
                SettingsStore(this).saveResume(media.type, media.id, list.map { it.id })
                Intent(this, MusicActivity::class.java).apply {
                    // 授予目标页读取 uri 的权限
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    putStringArrayListExtra("ids", list.map { it.id }.toCollection(ArrayList()))
                    putStringArrayListExtra("playlist", list.map { it.uri.toString() }.toCollection(ArrayList()))
                    putStringArrayListExtra("titles", list.map { it.title }.toCollection(ArrayList()))
                    // indexOf matches by equality; when media is not found, -1 is coerced to 0 and
                    // playback starts at the first entry.
                    putExtra("index", list.indexOf(media).coerceAtLeast(0))
                    putExtra("title", media.title)
                    startActivity(this)
                }
            }
            MediaType.IMAGE -> {
                // 记住排好后的顺序，继续时按 ids 还原
                val settings = SettingsStore(this)
                // Images are arranged before saving, so the resume record keeps the order that was
                // actually shown.
                val arranged = arrangePlaylist(list, media, settings.imageRandom)
                settings.saveResume(media.type, media.id, arranged.map { it.id })
                Intent(this, GalleryActivity::class.java).apply {
                    // 授予目标页读取 uri 的权限
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    putStringArrayListExtra("playlist", arranged.map { it.uri.toString() }.toCollection(ArrayList()))
                    putStringArrayListExtra("titles", arranged.map { it.title }.toCollection(ArrayList()))
                    putStringArrayListExtra("ids", arranged.map { it.id }.toCollection(ArrayList()))
                    // The start position is found by id, not by equality, and falls back to 0 when
                    // it is missing.
                    val startIdx = arranged.indexOfFirst { it.id == media.id }
                    putExtra("index", startIdx.coerceAtLeast(0))
                    startActivity(this)
                }
            }
            MediaType.VIDEO, MediaType.DOUYIN, MediaType.PARSE -> {
                val settings = SettingsStore(this)
                val repo = MediaRepository.getInstance(this)
                // adoptLocal 有结果就用它替换原条目
                val listAdopted = list.map { repo.adoptLocal(it.id) ?: it }
                val targetAdopted = repo.adoptLocal(media.id) ?: media
                // Unlike images, the saved ids are the unshuffled adopted order, and the type
                // recorded is the adopted item's type, not media.type.
                settings.saveResume(targetAdopted.type, targetAdopted.id, listAdopted.map { it.id })
                val arranged = arrangePlaylist(listAdopted, targetAdopted, settings.videoRandom)
                Intent(this, PlayerActivity::class.java).apply {
                    // 授予目标页读取 uri 的权限
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    putStringArrayListExtra("ids", arranged.map { it.id }.toCollection(ArrayList()))
                    putStringArrayListExtra("playlist", arranged.map { it.uri.toString() }.toCollection(ArrayList()))
                    putStringArrayListExtra("titles", arranged.map { it.title }.toCollection(ArrayList()))
                    val startIdx = arranged.indexOfFirst { it.id == targetAdopted.id }
                    putExtra("index", startIdx.coerceAtLeast(0))
                    putExtra("title", targetAdopted.title)
                    startActivity(this)
                }
            }
        }
    }

    /**
     * 继续上次播放：恢复上次的播放列表和起始项。
     * 没有可继续的内容时清掉记录；silent 为 true 时不提示。
     */
    fun resumeLastPlayback(type: MediaType, silent: Boolean = false) {
        val settings = SettingsStore(this)
        val repo = MediaRepository.getInstance(this)
        // when is used as an expression, so it must cover every MediaType; adding a constant stops
        // this from compiling until a label is added.
        val label = when (type) {
            MediaType.NOVEL -> "小说"
            MediaType.MUSIC -> "音乐"
            MediaType.IMAGE -> "图片"
            MediaType.VIDEO -> "视频"
            MediaType.DOUYIN -> "抖音"
            MediaType.PARSE -> "解析"
        }
        // takeIf rejects a record whose item now has a different type. A missing or mismatched
        // item clears playback, drops the cover and shows a toast unless silent is true.
        val last = repo.getById(settings.lastResumeId(type))?.takeIf { it.type == type }
        if (last == null) {
            settings.clearPlayback()
            coverForResume.value = false
            if (!silent) Toast.makeText(this, "没有可继续的" + label, Toast.LENGTH_SHORT).show()
            return
        }
        val ids = settings.resumePlaylistIds(type)
        // Ids that no longer resolve or have changed type are dropped, and the order is kept.
        // Example: saved [a,b,c] with b deleted → [a,c].
        val playlist = ids.mapNotNull { repo.getById(it) }.filter { it.type == type }
        // 保留上次的播放列表，列表为空才退到"最新在前"
        val list = playlist.ifEmpty { repo.newestFirst(type) }
        // openItem saves the resume record again, and with random on, image and video orders are
        // reshuffled around last.
        openItem(last, list)
    }
}
