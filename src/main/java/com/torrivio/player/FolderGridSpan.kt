/*
 * Adapts a per-folder span function to the index-based form, passing the span scope through
 * unchanged.
 */
package com.torrivio.player

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.torrivio.player.data.MediaFolder

class FolderGridSpan(
    private val span: LazyGridItemSpanScope.(MediaFolder) -> GridItemSpan,
    private val items: List<MediaFolder>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Indexes items directly, so an index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
