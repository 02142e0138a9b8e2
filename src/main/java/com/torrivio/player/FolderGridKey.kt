/*
 * Turns a per-folder key function into an index-based one, and the index must lie within items.
 */
package com.torrivio.player

import com.torrivio.player.data.MediaFolder

class FolderGridKey(
    private val key: (MediaFolder) -> Any,
    private val items: List<MediaFolder>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
