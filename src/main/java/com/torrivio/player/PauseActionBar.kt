/*
 * Draws a pause overlay of up to three translucent text buttons inside the caller's Box, each
 * pinned to a bottom edge and lifted above the navigation bar. PauseActionBar picks which buttons
 * to show, and PauseGhostButton draws each one the same way.
 */
package com.torrivio.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun BoxScope.PauseActionBar(
    show: Boolean,
    onDelete: () -> Unit,
    onBack: () -> Unit,
    onEdit: (() -> Unit)? = null
) {
    // When hidden, no buttons are drawn at all, so none of the callbacks can fire.
    if (!show) return
    PauseGhostButton(
        text = "删除",
        onClick = onDelete,
        modifier = Modifier.align(Alignment.BottomStart).navigationBarsPadding().padding(start = 16.dp, bottom = 22.dp)
    )
    // A null onEdit hides the middle button, leaving only the start and end buttons.
    if (onEdit != null) {
        PauseGhostButton(
            text = "剪辑",
            onClick = onEdit,
            modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 22.dp)
        )
    }
    PauseGhostButton(
        text = "返回",
        onClick = onBack,
        modifier = Modifier.align(Alignment.BottomEnd).navigationBarsPadding().padding(end = 16.dp, bottom = 22.dp)
    )
}

@Composable
private fun PauseGhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Clip comes before background so the tint takes the rounded corners, and clickable comes
    // before padding so the whole padded area responds to taps.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White.copy(alpha = 0.06f))
            .clickable(onClick = onClick)
            .padding(horizontal = 28.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        // The text is drawn at 0.72 alpha against a 0.06-alpha white fill, so the button reads as
        // a faint ghost over the paused frame.
        Text(text, color = Color.White.copy(alpha = 0.72f), fontSize = 16.sp)
    }
}
