/*
 * Adapts a per-folder content-type function into an index-based one by looking up items[index].
 */
package com.torrivio.player

import com.torrivio.player.data.MediaFolder

class FolderGridContentType(
    private val contentType: (MediaFolder) -> Any?,
    private val items: List<MediaFolder>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
