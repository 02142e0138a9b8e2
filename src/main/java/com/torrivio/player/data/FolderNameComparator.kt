package com.torrivio.player.data

import kotlin.comparisons.compareValues

/** Ascending by folder name. */
class FolderNameComparator : Comparator<MediaFolder> {
    /**
     * Names sort case-sensitively.
     */
    override fun compare(a: MediaFolder, b: MediaFolder): Int = compareValues(a.name, b.name)
}
