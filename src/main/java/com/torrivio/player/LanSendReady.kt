package com.torrivio.player

import com.torrivio.player.data.LanShare
import com.torrivio.player.data.LocalMedia

internal suspend fun ensureMediaReady(
    media: LocalMedia,
    playerRepo: com.torrivio.player.data.MediaRepository
): Boolean {
    // Media without a local file has to be downloaded before it can be sent
    return if (LanShare.localFile(media) == null) {
        // The download result decides readiness, and false means the media is not sent.
        playerRepo.downloadRemote(media.id)
    } else true
}
