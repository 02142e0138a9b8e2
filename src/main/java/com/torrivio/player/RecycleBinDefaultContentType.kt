package com.torrivio.player

import com.torrivio.player.data.LocalMedia

// Default content type for grid items: every item maps to null.
private object RecycleBinDefaultContentType : Function1<LocalMedia, Nothing?> {
    /**
     * Returning null gives every item the same shared content type.
     */
    override fun invoke(item: LocalMedia): Nothing? {
        return null
    }
}
