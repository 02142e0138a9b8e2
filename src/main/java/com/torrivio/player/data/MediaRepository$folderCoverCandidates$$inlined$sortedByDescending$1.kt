package com.torrivio.player.data

import kotlin.comparisons.compareValues

/** Newest first by addedAt. */
class `MediaRepository$folderCoverCandidates$$inlined$sortedByDescending$1`<T> : Comparator<Any> {
    /**
     * The arguments are swapped so a larger addedAt sorts first; non-LocalMedia values throw
     * ClassCastException.
     */
    override fun compare(a: Any, b: Any): Int = compareValues((b as LocalMedia).addedAt, (a as LocalMedia).addedAt)
}
