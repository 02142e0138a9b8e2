/*
 * Re-fetches a media item by its id through the repository, ignoring all of the passed item's
 * other fields.
 */
package com.torrivio.player

import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaRepository

/** Looks up [target] again through [MediaRepository.ensureLocal]. */
internal suspend fun freshLocal(repository: MediaRepository, target: LocalMedia): LocalMedia? {
    return repository.ensureLocal(target.id)
}
