/*
 * Turns a per-item key function into an index-based one by looking the item up in the list.
 */
package com.torrivio.player

import com.torrivio.player.data.LocalMedia

private class RecycleBinItemKey(
    private val key: Function1<LocalMedia, Any>,
    private val items: List<LocalMedia>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
