/*
 * Passes the ids and destination straight to the repository and returns its Int result unchanged.
 */
package com.torrivio.player

import com.torrivio.player.data.MediaRepository

/** 从主库转移条目到目标目录。 */
fun transferToFolder(
    repository: MediaRepository,
    ids: List<String>,
    destFolder: String,
): Int {
    return repository.transferFromMain(ids, destFolder)
}
