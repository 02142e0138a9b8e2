/*
 * Asks the repository to make the next, then the previous, item local, skipping null ids.
 */
package com.torrivio.player

import com.torrivio.player.data.MediaRepository

internal suspend fun ensureNeighborsLocal(repository: MediaRepository, nextId: String?, prevId: String?) {
    nextId?.let { repository.ensureLocal(it) }
    prevId?.let { repository.ensureLocal(it) }
}
