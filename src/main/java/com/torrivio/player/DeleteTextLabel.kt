/*
 * Composable label for a delete action, gray while selectedIds is empty and red once any id is
 * selected; reading selectedIds.value makes it recompose whenever the selection changes.
 */
package com.torrivio.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

private class DeleteTextLabel(val selectedIds: MutableState<Set<String>>) :
    @Composable ((RowScope) -> Unit) {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            "删除",
            color = if (selectedIds.value.isEmpty()) Color.Gray else Color(0xFFFF5252),
        )
    }
}
