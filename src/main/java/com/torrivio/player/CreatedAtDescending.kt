/*
 * Orders MediaFolder newest first, because passing b before a to compareValues reverses
 * createdAt's natural order.
 */
package com.torrivio.player

import com.torrivio.player.data.MediaFolder

private class CreatedAtDescending : Comparator<MediaFolder> {
    override fun compare(a: MediaFolder, b: MediaFolder): Int = compareValues(b.createdAt, a.createdAt)
}
