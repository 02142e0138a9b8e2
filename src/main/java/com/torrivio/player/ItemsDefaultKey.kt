/*
 * Key function that returns null for every item and ignores its argument.
 */
package com.torrivio.player

private class ItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
