/*
 * Returns true at once for local files; otherwise downloads the remote media and returns that
 * download's result.
 */
package com.torrivio.player

import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.isLocalFile

internal fun prepareLocalFile(
    media: LocalMedia,
    repository: MediaRepository,
): Boolean {
    return if (media.isLocalFile) true
    else repository.downloadRemote(media.id)
}
