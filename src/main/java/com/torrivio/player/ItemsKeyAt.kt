/*
 * Turns a per-item key function into one taking a list index.
 */
package com.torrivio.player

private class ItemsKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
