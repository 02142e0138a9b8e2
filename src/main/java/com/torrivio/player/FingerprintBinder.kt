/*
 * Shows the system biometric prompt and stores an on/off unlock switch for each space: the main
 * space in a SettingsStore named "main" and the vault in PrivacyStore. authenticate first cancels
 * any open prompt and clears FLAG_SECURE on the caller's window. It then shows the prompt, and
 * each outcome resets the stored prompt and restores the flag before onOk or onErr runs. enroll
 * chains authenticate with bind, so the switch turns on only after a successful check; clear turns
 * it off. The object keeps at most one prompt and one paused activity, so a new authenticate call
 * ends the previous one first.
 */
package com.torrivio.player

import android.app.Activity
import android.content.Context
import android.view.WindowManager
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.torrivio.player.data.AppSpace
import com.torrivio.player.data.PrivacyStore
import com.torrivio.player.data.SettingsStore

/** 指纹验证 + 开关绑定：主空间/私密空间各自保存自己的指纹开关。
 *  fId==UNKNOWN 表示未区分具体指纹，仅做生物识别验证。 */
object FingerprintBinder {
    /**
     * Passed to onOk and stored as fingerprintId, because the success callback carries no
     * per-finger identity; bind and clear both write it.
     */
    const val UNKNOWN = 0
    /**
     * At most one prompt is held; cancel, both callbacks and the failure path reset it to null.
     */
    private var prompt: BiometricPrompt? = null
    /** 暂时关掉防截屏的页面（系统生物识别弹窗期间，让用户能看到系统指纹图标）。 */
    private var securePaused: Activity? = null

    /** 取消正在进行的生物识别弹窗。 */
    fun cancel() {
        // Wrapped so that any exception from cancelAuthentication does not escape cancel, and the
        // reset and restore below still run.
        runCatching { prompt?.cancelAuthentication() }
        prompt = null
        // 恢复之前为弹窗暂时关掉的防截屏
        resumeSecure()
    }

    /**
     * Gives the same answer as canUseBiometric; no separate hardware query is made here.
     */
    fun hasFingerprintHardware(context: Context): Boolean = canUseBiometric(context)

    /** 异步生物识别验证，回调主线程。
     *
     *  注意：调用方必须是 FragmentActivity（BiometricPrompt 要求）。生物识别系统
     *  弹窗期间把 app 的 FLAG_SECURE 临时关掉，弹窗结束（成功/失败/取消）立即恢复。
     *
     *  activity 已 finish/destroyed 时直接走 onErr、不构造 BiometricPrompt。 */
    fun authenticate(
        activity: FragmentActivity,
        title: String,
        subtitle: String,
        negative: String,
        onOk: (fId: Int) -> Unit,
        onErr: (msg: String) -> Unit = {},
    ) {
        // Ending an earlier prompt here also restores FLAG_SECURE on the window it paused, so
        // pauseSecure below never overwrites a pending restore.
        cancel()
        // 已销毁或 finish 中的 activity 不再弹系统验证
        if (activity.isFinishing || activity.isDestroyed) {
            // Reported as the plain string unavailable, so callers can fall back without a prompt
            // ever being built.
            onErr("unavailable")
            return
        }
        try {
            // The flag is cleared before the prompt is built, so every exit below must reach
            // resumeSecure or the window keeps running without FLAG_SECURE.
            pauseSecure(activity)
            val main = ContextCompat.getMainExecutor(activity)
            val p = BiometricPrompt(activity, main,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) {
                        // State is reset and the flag restored before onOk runs, so a callback
                        // that starts another authenticate finds nothing stale to cancel;
                        // runCatching keeps an exception in onOk inside the callback.
                        prompt = null; resumeSecure(); runCatching { onOk(UNKNOWN) }
                    }
                    override fun onAuthenticationError(code: Int, err: CharSequence) {
                        prompt = null; resumeSecure()
                        // The three cancel codes collapse to the string cancel, so callers can
                        // tell a dismissal from a real error: tapping the negative button gives
                        // onErr("cancel"), while other codes pass the system message through.
                        val msg = when (code) {
                            BiometricPrompt.ERROR_USER_CANCELED,
                            BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                            BiometricPrompt.ERROR_CANCELED -> "cancel"
                            else -> err.toString()
                        }
                        runCatching { onErr(msg) }
                    }
                }).also { prompt = it }
            // setConfirmationRequired(false) lets passive biometrics succeed without an extra
            // confirm tap.
            val builder = BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setNegativeButtonText(negative)
                .setConfirmationRequired(false)
            // 允许弱生物识别
            try {
                // If restricting to BIOMETRIC_WEAK or the call itself throws, the catch retries
                // with a builder that sets neither authenticators nor the confirmation flag; if
                // that also throws, the outer catch reports it.
                p.authenticate(builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK).build())
            } catch (e: Throwable) {
                // setAllowedAuthenticators 或验证抛错：退化为默认配置
                p.authenticate(
                    BiometricPrompt.PromptInfo.Builder()
                        .setTitle(title)
                        .setSubtitle(subtitle)
                        .setNegativeButtonText(negative)
                        .build()
                )
            }
        } catch (e: Throwable) {
            // 弹窗不可用时降级到 onErr，由调用方决定走密码
            prompt = null
            // Covers failures from construction or from both authenticate attempts; the message
            // falls back to fingerprint when the exception has none.
            resumeSecure()
            runCatching { onErr(e.message ?: "fingerprint") }
        }
    }

    /** 引导开启指纹：先通过生物识别再绑定 id。失败不开启。 */
    fun enroll(activity: FragmentActivity, forVault: Boolean, onDone: (Boolean) -> Unit) {
        // bind runs only on success; any error, including cancel, leaves the stored settings
        // unchanged and reports false.
        authenticate(
            activity,
            title = if (forVault) "开启隐私空间指纹" else "开启指纹解锁",
            subtitle = "请验证指纹",
            negative = "取消",
            onOk = { bind(activity, forVault, UNKNOWN); onDone(true) },
            onErr = { onDone(false) },
        )
    }

    fun clear(context: Context, forVault: Boolean) {
        // Resets both the switch and the stored id for the chosen space only; the other space
        // keeps its setting.
        if (forVault) PrivacyStore(context).apply { biometricEnabled = false; fingerprintId = UNKNOWN }
        else SettingsStore(context, "main").apply { biometricEnabled = false; fingerprintId = UNKNOWN }
    }

    fun bootExempt() {}

    /** 按当前空间判断身份；fingerId 暂未使用 */
    @Suppress("UNUSED_PARAMETER")
    fun spaceFor(context: Context, fingerId: Int): String {
        val store = PrivacyStore(context)
        // Returns vault only when the app is currently in the vault space and PrivacyStore reports
        // it enabled; every other case gives main.
        return if (AppSpace.current == "vault" && store.enabled) "vault" else "main"
    }

    /**
     * Reads only the main space's switch.
     */
    fun anyEnabled(context: Context): Boolean = SettingsStore(context, "main").biometricEnabled
    fun vaultEnabled(context: Context): Boolean = PrivacyStore(context).biometricEnabled
    /**
     * In the vault either switch counts, so a main-space fingerprint also unlocks there; outside
     * the vault only the main switch matters.
     */
    @Suppress("unused")
    fun enabledForCurrent(context: Context): Boolean =
        if (AppSpace.isVault) vaultEnabled(context) || anyEnabled(context) else anyEnabled(context)

    private fun bind(context: Context, forVault: Boolean, fId: Int) {
        // Writes the id first and then turns the switch on, the reverse of clear.
        if (forVault) PrivacyStore(context).apply { fingerprintId = fId; biometricEnabled = true }
        else SettingsStore(context, "main").apply { fingerprintId = fId; biometricEnabled = true }
    }

    /** 系统弹窗期间临时关防截屏，让用户能看到指纹图标。 */
    private fun pauseSecure(activity: Activity) {
        runCatching {
            // securePaused is set only after clearFlags succeeds, so resumeSecure restores only a
            // window that was actually changed.
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            securePaused = activity
        }
    }

    /** 验证结束后恢复 FLAG_SECURE。和 pause 对称，保证 activity 已不可见时不报错。 */
    private fun resumeSecure() {
        val a = securePaused ?: return
        // Cleared before the checks, so a second call, such as cancel after a callback has already
        // run, does nothing.
        securePaused = null
        // A finishing or destroyed activity is dropped without touching its window.
        if (a.isFinishing || a.isDestroyed) return
        runCatching { a.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }
}
