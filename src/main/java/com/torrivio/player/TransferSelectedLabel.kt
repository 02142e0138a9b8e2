/*
 * Renders a fixed label followed by the size of the selection set, read from state so the count
 * follows each toggle.
 */
package com.torrivio.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TransferSelectedLabel(
    private val selected: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("转入已选 ${selected.value.size}")
    }
}
