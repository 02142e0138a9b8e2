/*
 * Gives every folder a null content type, ignoring the folder passed in.
 */
package com.torrivio.player

import com.torrivio.player.data.MediaFolder

object FolderGridDefaultContentType : (MediaFolder) -> Any? {
    override fun invoke(item: MediaFolder): Any? = null
}
