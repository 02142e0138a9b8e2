package com.torrivio.player

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings

/**
 * 卸载保护：激活设备管理器 + 无障碍「私影」盯着系统卸载界面，卸载时先要应用密码。
 */
object UninstallProtect {

    /** 本应用的设备管理器组件。 */
    fun admin(context: Context): ComponentName =
        ComponentName(context, UninstallAdminReceiver::class.java)

    /** 系统「激活设备管理器」页面。 */
    fun enableIntent(context: Context): Intent =
        Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
            .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin(context))
            .putExtra(
                DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                "激活后，卸载「私影」需要先输入应用密码。"
            )

    /** 设备管理器实际是否已激活。 */
    fun isAdmin(context: Context): Boolean =
        (context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager).isAdminActive(admin(context))

    /** 打开系统无障碍设置，让用户打开「私影」。 */
    fun openAccessibilitySettings(context: Context) {
        // 去系统设置页也算应用内跳转，回来不锁
        TorriVioApp.beginInAppNavigation()
        context.startActivity(
            Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /**
     * 密码页：action 为 "turn_off"（关闭保护）或 "uninstall"（无障碍拦下卸载）。
     * newTask 给服务用；startActivityForResult 不能带 NEW_TASK。
     */
    fun verifyIntent(context: Context, action: String, newTask: Boolean): Intent =
        Intent(context, UninstallProtectActivity::class.java).putExtra("action", action).apply {
            if (newTask) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        }
}
