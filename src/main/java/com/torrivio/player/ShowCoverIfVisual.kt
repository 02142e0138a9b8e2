package com.torrivio.player

import androidx.compose.runtime.State
import com.torrivio.player.data.SettingsStore

internal suspend fun showCoverIfVisual(
    needLock: Boolean,
    activity: MainActivity,
    mainSettings: SettingsStore,
    unlocked: State<Boolean>
) {
                    // Only once the app is unlocked, or when no lock is required
                    if (unlocked.value || !needLock) {
                        // Visual playback is read from a new store; returnPlayDirect comes from
                        // mainSettings.
                        val store = SettingsStore(activity.applicationContext)
                        // Cover shows only with direct return enabled and visual playback;
                        // otherwise cleared.
                        activity.coverForResume.value = mainSettings.returnPlayDirect && store.isVisualPlayback()
                    }
                }
