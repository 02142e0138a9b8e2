/*
 * Renders the destructive confirm button for wiping the privacy space: a click wipes PrivacyStore,
 * clears the confirmWipe flag, calls onDismiss and shows a short toast, in that order.
 */
package com.torrivio.player

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.torrivio.player.data.PrivacyStore

internal class WipeConfirmButton(
    private val privacy: PrivacyStore,
    private val onDismiss: () -> Unit,
    private val context: Context,
    private val confirmWipe: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Rebuilt only when privacy, onDismiss or context changes; the flag is cleared before
        // onDismiss, so it is already false when the caller's dismissal runs.
        val onConfirm = remember(privacy, onDismiss, context) {
            {
                privacy.wipe()
                confirmWipe.value = false
                onDismiss()
                Toast.makeText(context, "隐私空间已删除", Toast.LENGTH_SHORT).show()
            }
        }
        TextButton(
            onClick = onConfirm,
            content = { Text("删除", color = Color(0xFFFF5252)) },
        )
    }
}
