/*
 * Sorts media newest first by comparing addedAt with the two operands swapped.
 */
package com.torrivio.player

import com.torrivio.player.data.LocalMedia

class AddedAtDescendingComparator : Comparator<LocalMedia> {
    override fun compare(a: LocalMedia, b: LocalMedia) = b.addedAt.compareTo(a.addedAt)
}
