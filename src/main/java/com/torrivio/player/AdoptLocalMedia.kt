/*
 * Forwards one media id to the repository's adoptLocal and returns its result.
 */
package com.torrivio.player

import com.torrivio.player.data.MediaRepository

internal suspend fun adoptLocalMedia(repository: MediaRepository, id: String) = repository.adoptLocal(id)
