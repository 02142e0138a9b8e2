/*
 * Turns a per-item content-type function into one taking a list index.
 */
package com.torrivio.player

private class ItemsContentTypeAt(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
