/*
 * Adapts a per-item content-type function to the index-based form a lazy grid asks for.
 */
package com.torrivio.player

import com.torrivio.player.data.LocalMedia

private class RecycleBinItemContentType(
    private val contentType: Function1<LocalMedia, Any?>,
    private val items: List<LocalMedia>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
