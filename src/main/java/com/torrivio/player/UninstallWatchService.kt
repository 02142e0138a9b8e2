package com.torrivio.player

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import com.torrivio.player.data.SettingsStore

/**
 * 无障碍「私影」：卸载保护开着时，系统卸载界面一出现本应用，就盖上密码页。
 * 输对密码后放行（installUnlocked），离开卸载界面就作废。
 */
class UninstallWatchService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString() ?: return
        // 自己的密码页
        if (pkg == packageName) return
        val settings = SettingsStore(this, "main")
        if (!pkg.contains("packageinstaller")) {
            if (settings.installUnlocked) settings.installUnlocked = false
            return
        }
        if (!settings.uninstallProtect || settings.installUnlocked || !namesThisApp(event)) return
        startActivity(UninstallProtect.verifyIntent(this, "uninstall", true))
    }

    /** 卸载界面里有本应用的名字或包名。 */
    private fun namesThisApp(event: AccessibilityEvent): Boolean {
        val label = getString(R.string.app_name)
        if (event.text.any { it.contains(label) || it.contains(packageName) }) return true
        return rootInActiveWindow?.findAccessibilityNodeInfosByText(label)?.isNotEmpty() == true
    }

    override fun onInterrupt() {}
}
