/*
 * Renders a fixed label followed by items.size, the count of all media passed in.
 */
package com.torrivio.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.torrivio.player.data.LocalMedia

internal class TransferAllLabel(
    private val items: List<LocalMedia>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("全部转入 ${items.size}")
    }
}
