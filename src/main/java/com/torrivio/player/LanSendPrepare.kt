package com.torrivio.player

import com.torrivio.player.data.LanPeer
import com.torrivio.player.data.LanShare
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.ThumbnailStore

internal suspend fun prepareAndSend(
    context: android.content.Context,
    fresh: LocalMedia,
    peer: LanPeer,
    file: java.io.File
): Boolean {
    // Build a thumbnail first so a cover can be sent along with the file
    if (LanShare.coverFile(context, fresh) == null) {
        // A thumbnail failure is ignored, and the send goes ahead, possibly without a cover.
        runCatching { ThumbnailStore.get(context, fresh) }
    }
    // The cover is looked up again because the step above may have just created it.
    return LanShare.send(peer, fresh, file, LanShare.coverFile(context, fresh))
}
