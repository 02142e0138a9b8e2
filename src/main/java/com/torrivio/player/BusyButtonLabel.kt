/*
 * Shows a white button label whose text follows the shared busy flag, switching between the
 * processing and overwrite wording on recomposition.
 */
package com.torrivio.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class BusyButtonLabel(private val busy: MutableState<Boolean>) {
    @Composable
    fun RowScope.Content() {
        Text(if (busy.value) "处理中…" else "覆盖本视频", color = Color.White)
    }
}
