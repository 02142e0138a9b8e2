/*
 * Decides whether this instance must be unlocked and gates activities on that answer. appNeedsLock
 * uses the PIN state in the vault space and otherwise the main settings together with biometric
 * availability. abortIfLocked applies it and checks AuthSession before letting an activity stay
 * open.
 */
package com.torrivio.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View

import androidx.biometric.BiometricManager

import com.torrivio.player.data.AppSpace
import com.torrivio.player.data.AuthSession
import com.torrivio.player.data.PrivacyStore
import com.torrivio.player.data.SettingsStore

/** 设备是否可用生物识别（指纹/面容）。 */
fun canUseBiometric(context: Context): Boolean =
    BiometricManager.from(context).canAuthenticate(
        BiometricManager.Authenticators.BIOMETRIC_WEAK
    ) == BiometricManager.BIOMETRIC_SUCCESS

/** 应用锁是否需要校验（结合生物识别可用性）。 */
fun SettingsStore.needsLock(context: Context): Boolean =
    lockRequired(canUseBiometric(context))

/** 当前实例是否需要校验解锁（主体：应用设置；分身：自身密码）。出错时按不需要处理。 */
fun appNeedsLock(context: Context): Boolean = try {
    if (AppSpace.isVault) {
        PrivacyStore(context).needsPin
    } else {
        SettingsStore(context, "main").lockRequired(canUseBiometric(context))
    }
} catch (e: Exception) {
    // Any exception while reading the stores counts as no lock, so abortIfLocked then lets the
    // activity stay.
    false
}

/**
 * 门卫：锁开 + 未解锁时先隐藏界面，再转回主页并关闭自身。
 * 命中返回 true（调用方应立即 return）。
 */
fun Activity.abortIfLocked(): Boolean {
    // MainActivity is the redirect target, so gating it here would send it back to itself.
    if (this is MainActivity || this is UninstallProtectActivity) return false
    if (appNeedsLock(this) && !AuthSession.isUnlocked()) {
        // The window is hidden first so the protected screen is not shown while the redirect and
        // finish take effect.
        window.decorView.visibility = View.INVISIBLE
        startActivity(
            Intent(this, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            )
        )
        finish()
        return true
    }
    return false
}

/** 门卫：未解锁时转回主页。 */
fun Activity.enforceAppLock() { abortIfLocked() }
