package com.torrivio.player

import com.torrivio.player.data.DouyinParseResult
import com.torrivio.player.data.MediaRepository

/** Adds the images of a Douyin result to the library; returns the count reported by the repository. */
suspend fun librarySaveDouyinImages(repository: MediaRepository, result: DouyinParseResult): Int =
    repository.addDouyinImages(result.displayTitle, result.imageUrls)
