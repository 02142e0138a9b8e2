/*
 * Adapts a per-item contentType function to an index-based one by looking up items[index].
 */
package com.torrivio.player

private class ItemContentTypeLambda(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
