package com.torrivio.player.data

import kotlin.comparisons.compareValues

/** Newest first by addedAt. */
class NewestFirstComparator : Comparator<LocalMedia> {
    /**
     * The arguments are swapped so a larger addedAt sorts first.
     */
    override fun compare(a: LocalMedia, b: LocalMedia): Int = compareValues(b.addedAt, a.addedAt)
}
