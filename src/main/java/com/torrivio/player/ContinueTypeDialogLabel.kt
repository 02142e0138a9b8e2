/*
 * Shows the label as plain text, and its RowScope receiver confines calls to row content such as
 * button bodies.
 */
package com.torrivio.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ContinueTypeDialogLabel(label: String) {
    Text(label)
}
