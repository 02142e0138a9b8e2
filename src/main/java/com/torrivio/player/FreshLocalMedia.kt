/*
 * Forwards one media id to the repository's ensureLocal and returns its result.
 */
package com.torrivio.player

import com.torrivio.player.data.MediaRepository

internal suspend fun freshLocalMedia(repository: MediaRepository, id: String) = repository.ensureLocal(id)
