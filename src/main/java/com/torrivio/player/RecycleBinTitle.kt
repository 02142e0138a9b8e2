/*
 * Shows a recycle-bin item's title on a single line, cutting longer titles off with an ellipsis.
 */
package com.torrivio.player

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import com.torrivio.player.data.LocalMedia

internal class RecycleBinTitle(
    private val media: LocalMedia,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = media.title,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
