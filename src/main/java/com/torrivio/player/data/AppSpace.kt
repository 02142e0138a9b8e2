package com.torrivio.player.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 当前空间："main" 主空间 / "vault" 隐私空间。
 * 只在进程内记住；冷启动总是回到主空间。
 */
object AppSpace {
    private val space = MutableStateFlow("main")

    val currentFlow: StateFlow<String> = space

    val current: String get() = space.value

    val isVault: Boolean get() = space.value == "vault"

    fun enter(space: String) {
        this.space.value = space
    }

    /** filesDir 下本空间的媒体目录（隐私空间为 files/vault，PrivacyStore.wipe 整个删掉）。 */
    val mediaDir: String get() = if (isVault) "vault" else "media"

    /** cacheDir / filesDir 下本空间的缩略图目录（隐私空间为 vault_thumbs）。 */
    val thumbsDir: String get() = if (isVault) "vault_thumbs" else "thumbs"
}
