package com.torrivio.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

private class SettingsPasswordLabel(
    private val inVault: Boolean,
) : Function3<RowScope, Composer, Int, Unit> {
    // The label as a composable lambda, which compiles to this same Function3 shape; invoke hands
    // the caller's composer on to it.
    private val content: @Composable RowScope.() -> Unit = {
        // The label depends on inVault: the privacy-password wording inside the vault, the plain
        // password wording elsewhere.
        Text(text = if (inVault) "修改隐私密码" else "修改密码")
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        (content as Function3<RowScope, Composer, Int, Unit>).invoke(rowScope, composer, changed)
    }
}
