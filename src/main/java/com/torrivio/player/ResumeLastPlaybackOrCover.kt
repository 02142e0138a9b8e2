/*
 * Resumes the last recorded playback type, or clears the resume cover when none is stored.
 */
package com.torrivio.player

internal suspend fun resumeLastPlaybackOrCover(activity: com.torrivio.player.MainActivity, settings: com.torrivio.player.data.SettingsStore) {
    // An invalid stored name makes valueOf throw, which becomes null here.
    val lastType = runCatching { com.torrivio.player.data.MediaType.valueOf(settings.lastPlaybackType) }.getOrNull()
    if (lastType != null) {
        activity.resumeLastPlayback(lastType, true)
    } else {
        activity.coverForResume.value = false
    }
}
