/*
 * Persists the app's user settings, lock state, playback-resume data, wallpaper rotation and
 * license values in one private SharedPreferences file, chosen by the space name passed in. Every
 * property reads straight from the preferences on each access, so there is no cached state and
 * values set elsewhere are seen at once. Setters write with apply(), so the in-memory value
 * updates at once and the disk write happens later. Some setters clamp or normalise their input,
 * and several getters fall back to older keys that no setter writes any more.
 */
package com.torrivio.player.data

import android.content.Context

/**
 * Only the exact space "vault" selects the separate vault file; any other value, including an
 * empty one, shares the default file, so the two spaces never see each other's settings.
 */
class SettingsStore(context: Context, space: String = AppSpace.current) {
    private val prefs = context.applicationContext
        .getSharedPreferences(
            if (space == "vault") "torrivio_settings_vault" else "torrivio_settings",
            Context.MODE_PRIVATE,
        )

    /**
     * Boolean switches default to true when the key has never been written.
     */
    var autoNext: Boolean
        get() = prefs.getBoolean("auto_next", true)
        set(value) = prefs.edit().putBoolean("auto_next", value).apply()

    var rememberProgress: Boolean
        get() = prefs.getBoolean("remember_progress", true)
        set(value) = prefs.edit().putBoolean("remember_progress", value).apply()

    /**
     * Only the setter clamps, so setting 40 stores 36 and setting 10 stores 14; an out-of-range
     * value already in the file is read back unchanged.
     */
    var novelFontSp: Float
        get() = prefs.getFloat("novel_font_sp", 20f)
        set(value) = prefs.edit().putFloat("novel_font_sp", value.coerceIn(14f, 36f)).apply()

    var slideshowAuto: Boolean
        get() = prefs.getBoolean("slideshow_auto", true)
        set(value) = prefs.edit().putBoolean("slideshow_auto", value).apply()

    /**
     * Both getter and setter clamp to 1..120, so a stored 0 reads as 1 and setting 500 stores 120.
     */
    var slideshowIntervalSec: Int
        get() = prefs.getInt("slideshow_interval_sec", 5).coerceIn(1, 120)
        set(value) = prefs.edit().putInt("slideshow_interval_sec", value.coerceIn(1, 120)).apply()

    var importFromGallery: Boolean
        get() = prefs.getBoolean("import_from_gallery", true)
        set(value) = prefs.edit().putBoolean("import_from_gallery", value).apply()

    var loopPlayback: Boolean
        get() = prefs.getBoolean("loop_playback", true)
        set(value) = prefs.edit().putBoolean("loop_playback", value).apply()

    /** order | shuffle | loop */
    var musicPlayMode: String
        get() = (prefs.getString("music_play_mode", "order") ?: "").let {
            // Any stored value outside the three modes, such as a misspelling, reads back as
            // "order"; the setter likewise turns any unknown mode into "order".
            if (it == "shuffle" || it == "loop" || it == "order") it else "order"
        }
        set(value) = prefs.edit().putString(
            "music_play_mode",
            if (value == "shuffle" || value == "loop") value else "order",
        ).apply()

    /**
     * The lock counts as on only if the flag is set and a PIN hash exists, so clearing pinHash
     * turns the lock off without touching the stored flag. The setter stores the flag as given.
     */
    var appLockEnabled: Boolean
        get() = prefs.getBoolean("app_lock", false) && pinHash.isNotBlank()
        set(value) = prefs.edit().putBoolean("app_lock", value).apply()

    /** Only real PIN lock */
    val pinLockOn: Boolean
        get() = appLockEnabled

    /**
     * The caller passes in whether biometrics can be used now; for example, biometric on but
     * unavailable and no PIN gives false, so no lock is required.
     */
    fun lockRequired(biometricAvailable: Boolean): Boolean =
        appLockEnabled || (biometricEnabled && biometricAvailable)

    /**
     * A blank hash means no PIN is set, which also forces appLockEnabled to read false.
     */
    var pinHash: String
        get() = prefs.getString("pin_hash", "") ?: ""
        set(value) = prefs.edit().putString("pin_hash", value).apply()

    var biometricEnabled: Boolean
        get() = prefs.getBoolean("biometric", false)
        set(value) = prefs.edit().putBoolean("biometric", value).apply()

    /**
     * Defaults to 0 when nothing is stored.
     */
    var fingerprintId: Int
        get() = prefs.getInt("fp_id", 0)
        set(value) = prefs.edit().putInt("fp_id", value).apply()

    /** 是否「回退/划走后直接回到播放」 */
    var returnPlayDirect: Boolean
        get() = prefs.getBoolean("return_play_direct", false)
        set(value) = prefs.edit().putBoolean("return_play_direct", value).apply()

    /** 当前播放中且类型为画面类（图片/解析/视频/抖音） */
    fun isVisualPlayback(): Boolean {
        // The active flag is checked first, so a stale type left behind by clearPlayback cannot
        // make this true.
        if (!playbackActive) return false
        // Matches the type names that markPlayback stores; any other type, or an empty one, counts
        // as non-visual.
        return when (lastPlaybackType) {
            "IMAGE", "PARSE", "VIDEO", "DOUYIN" -> true
            else -> false
        }
    }

    var uninstallProtect: Boolean
        get() = prefs.getBoolean("uninstall_protect", false)
        set(value) = prefs.edit().putBoolean("uninstall_protect", value).apply()

    var installUnlocked: Boolean
        get() = prefs.getBoolean("install_unlocked", false)
        set(value) = prefs.edit().putBoolean("install_unlocked", value).apply()

    /** 最后一次交互的底部标签 */
    var lastTabType: String
        get() = prefs.getString("last_tab_type", "") ?: ""
        set(value) = prefs.edit().putString("last_tab_type", value).apply()

    /** 最后停留的文件夹 id */
    var lastFolderId: String?
        get() {
            // Null is written as an empty string, so a blank value, or the literal text "null", is
            // read back as no folder.
            val v = prefs.getString("last_folder_id", null)
            return if (v.isNullOrBlank() || v == "null") null else v
        }
        set(value) = prefs.edit().putString("last_folder_id", value ?: "").apply()

    /** 是否有正在播放的媒体 */
    var playbackActive: Boolean
        get() = prefs.getBoolean("playback_active", false)
        set(value) = prefs.edit().putBoolean("playback_active", value).apply()

    /**
     * Holds the name of the type that markPlayback last wrote, or an empty string if none has been
     * written.
     */
    var lastPlaybackType: String
        get() = prefs.getString("last_playback_type", "") ?: ""
        set(value) = prefs.edit().putString("last_playback_type", value).apply()

    /**
     * Both keys go into one edit, so they are applied together and readers never see the active
     * flag paired with an older type.
     */
    fun markPlayback(type: MediaType) {
        prefs.edit()
            .putBoolean("playback_active", true)
            .putString("last_playback_type", type.name)
            .apply()
    }

    /**
     * Only the active flag is reset; lastPlaybackType keeps its old value.
     */
    fun clearPlayback() {
        prefs.edit().putBoolean("playback_active", false).apply()
    }

    /** 各类型上次播放条目与对应播放列表 */
    fun saveResume(type: MediaType, id: String, ids: List<String>) {
        // The legacy unsuffixed keys are written in the same edit, for VIDEO only, the one type
        // that reads them back.
        prefs.edit()
            .putString("last_resume_id_${type.name}", id)
            .putString("last_resume_ids_${type.name}", ids.joinToString("\t"))
            // 兼容旧键（视频）
            .also { if (type == MediaType.VIDEO) it.putString("last_resume_id", id).putString("last_resume_ids", ids.joinToString("\t")) }
            .apply()
    }

    /**
     * Falls back to the unsuffixed key only for VIDEO and only when the per-type key is blank; any
     * other type with nothing saved gets an empty string.
     */
    fun lastResumeId(type: MediaType): String =
        prefs.getString("last_resume_id_${type.name}", "")?.takeIf { it.isNotBlank() }
            ?: if (type == MediaType.VIDEO) prefs.getString("last_resume_id", "") ?: "" else ""

    /**
     * Uses the same per-type key and VIDEO-only fallback rule as lastResumeId.
     */
    fun resumePlaylistIds(type: MediaType): List<String> {
        val raw = prefs.getString("last_resume_ids_${type.name}", "")
            ?.takeIf { it.isNotBlank() }
            ?: if (type == MediaType.VIDEO) prefs.getString("last_resume_ids", "") ?: "" else ""
        // Splitting an empty string gives one blank entry, which the filter drops, so nothing
        // saved yields an empty list.
        return raw.split("\t").filter { it.isNotBlank() }
    }

    // —— 壁纸轮换 ——
    var wallpaperRotate: Boolean
        get() = prefs.getBoolean("wallpaper_rotate", false)
        set(value) = prefs.edit().putBoolean("wallpaper_rotate", value).apply()

    var autoRotate: Boolean
        get() = prefs.getBoolean("auto_rotate", true)
        set(value) = prefs.edit().putBoolean("auto_rotate", value).apply()

    /**
     * Clamped to 5..3600 on read and write, so a stored 2 reads as 5.
     */
    var wallpaperIntervalSec: Int
        get() = prefs.getInt("wallpaper_interval_sec", 30).coerceIn(5, 3600)
        set(value) = prefs.edit().putInt("wallpaper_interval_sec", value.coerceIn(5, 3600)).apply()

    /**
     * Negative indices are stored as 0; the getter does not limit the upper end, so callers must
     * keep it inside their list.
     */
    var wallpaperIndex: Int
        get() = prefs.getInt("wallpaper_index", 0)
        set(value) = prefs.edit().putInt("wallpaper_index", value.coerceAtLeast(0)).apply()

    /** FLAG_HOME / FLAG_LOCK / FLAG_HOME_AND_LOCK */
    var wallpaperFlags: Int
        get() = prefs.getInt("wallpaper_flags", FLAG_HOME)
        set(value) = prefs.edit().putInt("wallpaper_flags", value).apply()

    /**
     * Defaults to false until something sets it.
     */
    var wallpaperBackupSaved: Boolean
        get() = prefs.getBoolean("wallpaper_backup_saved", false)
        set(value) = prefs.edit().putBoolean("wallpaper_backup_saved", value).apply()

    // —— 画面填充方式 ——
    var videoStretch: Boolean
        get() = prefs.getBoolean("video_stretch", true)
        set(value) = prefs.edit().putBoolean("video_stretch", value).apply()

    var imageStretch: Boolean
        get() = prefs.getBoolean("image_stretch", true)
        set(value) = prefs.edit().putBoolean("image_stretch", value).apply()

    var videoZoom: Boolean
        get() = prefs.getBoolean("video_zoom", false)
        set(value) = prefs.edit().putBoolean("video_zoom", value).apply()

    var imageZoom: Boolean
        get() = prefs.getBoolean("image_zoom", false)
        set(value) = prefs.edit().putBoolean("image_zoom", value).apply()

    /** 拉伸优先于缩放，都未开启时为适应 */
    fun videoFill(): ScreenFill = when {
        // Stretch wins over zoom: with both on, the result is STRETCH; ZOOM applies only when
        // stretch is off.
        videoStretch -> ScreenFill.STRETCH
        videoZoom -> ScreenFill.ZOOM
        else -> ScreenFill.FIT
    }

    /**
     * Uses the same order as videoFill: stretch, then zoom, then FIT.
     */
    fun imageFill(): ScreenFill = when {
        imageStretch -> ScreenFill.STRETCH
        imageZoom -> ScreenFill.ZOOM
        else -> ScreenFill.FIT
    }

    // —— 高级动效（图片） ——
    var kenBurns: Boolean
        get() = prefs.getBoolean("ken_burns", true)
        set(value) = prefs.edit().putBoolean("ken_burns", value).apply()

    /** 与 imageRandom 相同 */
    var slideshowRandom: Boolean
        get() = imageRandom
        set(value) {
            // Writes go to the "image_random" key, so the two properties always read the same
            // value.
            imageRandom = value
        }

    var videoRandom: Boolean
        get() = prefs.getBoolean("video_random", false)
        set(value) = prefs.edit().putBoolean("video_random", value).apply()

    /**
     * While "image_random" has never been written, this reads the older "slideshow_random" key,
     * which nothing here writes any more.
     */
    var imageRandom: Boolean
        get() = prefs.getBoolean("image_random", prefs.getBoolean("slideshow_random", false))
        set(value) = prefs.edit().putBoolean("image_random", value).apply()

    /**
     * Until "video_loop" is first set, this reads loopPlayback's key (default true); after that,
     * the two are separate.
     */
    var videoLoop: Boolean
        get() = prefs.getBoolean("video_loop", prefs.getBoolean("loop_playback", true))
        set(value) = prefs.edit().putBoolean("video_loop", value).apply()

    /**
     * Uses the same fallback to "loop_playback" as videoLoop; once it is set, the two are
     * separate.
     */
    var imageLoop: Boolean
        get() = prefs.getBoolean("image_loop", prefs.getBoolean("loop_playback", true))
        set(value) = prefs.edit().putBoolean("image_loop", value).apply()

    // —— 激活码 ——
    var licenseUntil: Long
        get() = prefs.getLong("license_until", 0L)
        set(value) = prefs.edit().putLong("license_until", value).apply()

    /**
     * Stored as given, with no checks; an empty string means no code is saved.
     */
    var licenseCode: String
        get() = prefs.getString("license_code", "") ?: ""
        set(value) = prefs.edit().putString("license_code", value).apply()

    companion object {
        const val FLAG_HOME = 1
        const val FLAG_LOCK = 2
        // 3 is the bitwise OR of FLAG_HOME (1) and FLAG_LOCK (2); wallpaperFlags defaults to
        // FLAG_HOME.
        const val FLAG_HOME_AND_LOCK = 3
    }
}
