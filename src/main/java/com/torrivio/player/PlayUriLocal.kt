/*
 * Uses persistYoutube for YouTube ids and ensureLocal otherwise, returning the repository's
 * possibly null LocalMedia.
 */
package com.torrivio.player

import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaRepository

internal suspend fun playUriLocal(youtube: Boolean, repository: MediaRepository, id: String): LocalMedia? = if (youtube) {
    repository.persistYoutube(id)
} else {
    repository.ensureLocal(id)
}
