/*
 * Holds five composable lambdas, each showing one fixed text label; being object properties, they
 * are built once and every caller shares the same instances.
 */
package com.torrivio.player.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Text button contents used by the update dialog.
object `ComposableSingletons$UpdateDialogKt` {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so each lambda can be
     * passed directly as button content.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = { Text("\u7a0d\u540e") };
    internal val lambda_2: @Composable RowScope.() -> Unit = { Text("\u7acb\u5373\u5347\u7ea7") };
    internal val lambda_3: @Composable RowScope.() -> Unit = { Text("\u91cd\u8bd5") };
    internal val lambda_4: @Composable RowScope.() -> Unit = { Text("\u5b89\u88c5") };
    internal val lambda_5: @Composable RowScope.() -> Unit = { Text("\u53bb\u5f00\u542f") };
}
