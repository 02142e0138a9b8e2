package com.torrivio.player

private class ItemsContentTypeAt(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Maps an index to its item's content type. The index must be valid.
     */
    override fun invoke(p1: Int): Any = contentType(items[p1])
}
