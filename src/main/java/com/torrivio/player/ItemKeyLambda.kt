/*
 * Turns a per-item key function into an index-based one through items[index].
 */
package com.torrivio.player

private class ItemKeyLambda(val key: (Any?) -> Any, val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
