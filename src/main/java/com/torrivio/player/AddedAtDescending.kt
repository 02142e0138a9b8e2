/*
 * Orders LocalMedia newest first by swapping the arguments to compareValues on addedAt.
 */
package com.torrivio.player

import com.torrivio.player.data.LocalMedia

private class AddedAtDescending : Comparator<LocalMedia> {
    override fun compare(a: LocalMedia, b: LocalMedia): Int = compareValues(b.addedAt, a.addedAt)
}
