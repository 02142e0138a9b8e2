/*
 * Shows the settings title as text whose long press is a hidden way into the privacy space: it
 * calls onDismiss, then enters the space if PrivacyStore reports it enabled, or starts its setup
 * if not.
 */
package com.torrivio.player

import androidx.compose.foundation.combinedClickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.torrivio.player.data.PrivacyStore

internal class SettingsEntry(
    private val inVault: Boolean,
    private val onDismiss: () -> Unit,
    private val privacy: PrivacyStore,
    private val onEnterPrivacy: () -> Unit,
    private val onSetupPrivacy: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Long-pressing the title opens the privacy space (or its setup), unless already inside it.
        val openPrivacy = remember(
            inVault,
            onDismiss,
            privacy,
            onEnterPrivacy,
            onSetupPrivacy,
        ) {
            {
                if (!inVault) {
                    onDismiss()
                    if (privacy.enabled) {
                        onEnterPrivacy()
                    } else {
                        onSetupPrivacy()
                    }
                }
            }
        }
        // combinedClickable requires an onClick, so this remembered empty lambda fills it and only
        // the long press does anything.
        val noOp = remember { {} }
        val modifier = Modifier.combinedClickable(
            onLongClick = openPrivacy,
            onClick = noOp,
        )
        Text(
            text = "设置",
            modifier = modifier,
        )
    }
}
