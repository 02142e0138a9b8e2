/*
 * Supplies a search button label that reads the searching state, showing in-progress text while it
 * is true and plain search text otherwise.
 */
package com.torrivio.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SongSearchButtonLabel(
    private val searching: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(receiver: RowScope) {
        Text(
            text = if (searching.value) "搜索中…" else "搜索",
        )
    }
}
