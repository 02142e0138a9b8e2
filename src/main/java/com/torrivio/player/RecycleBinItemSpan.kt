/*
 * Adapts a per-item span function to the grid's index-based signature, passing the span scope
 * through unchanged.
 */
package com.torrivio.player

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.torrivio.player.data.LocalMedia

private class RecycleBinItemSpan(
    private val span: Function2<LazyGridItemSpanScope, LocalMedia, GridItemSpan>,
    private val items: List<LocalMedia>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan {
        // Because the scope is forwarded as given, the per-item span can still read the line's
        // maximum span.
        return span(scope, items[index])
    }
}
