/*
 * A key function that ignores its item and returns null for any input.
 */
package com.torrivio.player

private object ItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
