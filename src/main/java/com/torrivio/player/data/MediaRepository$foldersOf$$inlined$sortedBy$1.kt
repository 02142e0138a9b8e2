package com.torrivio.player.data

import kotlin.comparisons.compareValues

/** Ascending by folder name. */
class `MediaRepository$foldersOf$$inlined$sortedBy$1`<T> : Comparator<Any> {
    /**
     * Names sort case-sensitively; non-MediaFolder values throw ClassCastException.
     */
    override fun compare(a: Any, b: Any): Int = compareValues((a as MediaFolder).name, (b as MediaFolder).name)
}
