/*
 * After a normal or locked boot, restarts wallpaper rotation, but only when the rotate setting is
 * on and the repository holds at least one image.
 */
package com.torrivio.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.MediaType
import com.torrivio.player.data.SettingsStore
import com.torrivio.player.utils.WallpaperHelper

/** 开机恢复壁纸轮播。 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action
        // Any other broadcast action returns without reading settings or the repository.
        if (action != Intent.ACTION_BOOT_COMPLETED && action != Intent.ACTION_LOCKED_BOOT_COMPLETED) return
        val settings = SettingsStore(context)
        val repo = MediaRepository.getInstance(context)
        if (settings.wallpaperRotate && repo.getByType(MediaType.IMAGE).isNotEmpty()) {
            WallpaperHelper.startRotate(context)
        }
    }
}
