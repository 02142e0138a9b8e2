/*
 * Shows white text picked by counts: the first label only when the selected count equals a
 * non-empty items.size, so 3 of 3 gives the first and an empty list always the second.
 */
package com.torrivio.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.torrivio.player.data.LocalMedia

internal class ToggleAllLabel(
    private val items: List<LocalMedia>,
    private val selected: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (selected.value.size == items.size && items.isNotEmpty()) "取消全选" else "全选", color = Color.White)
    }
}
