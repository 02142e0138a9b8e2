package com.torrivio.player

import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import com.torrivio.player.data.AuthHelper
import com.torrivio.player.data.SettingsStore
import com.torrivio.player.ui.theme.TorriVioPlayerTheme

/**
 * 卸载保护的密码页（不受应用锁门卫拦截）。
 * 密码总是主空间的应用密码，在隐私空间里也一样；输对才以 RESULT_OK 结束。
 * - "turn_off"：关闭卸载保护，同时取消设备管理器
 * - "uninstall"：无障碍发现系统卸载界面时拉起，输对就放行这次卸载
 */
class UninstallProtectActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val action = intent.getStringExtra("action").orEmpty()
        setContent {
            TorriVioPlayerTheme {
                // 卸载时按返回：回到桌面，不露出卸载界面
                BackHandler(enabled = action == "uninstall") {
                    startActivity(
                        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                    finish()
                }
                LockScreen(
                    title = if (action == "turn_off") "输入密码以关闭卸载保护" else "输入密码才能卸载「私影」",
                    onPin = { verify(action, it) },
                    onFingerprint = {},
                )
            }
        }
    }

    private fun verify(action: String, pin: String): Boolean {
        val settings = SettingsStore(this, "main")
        if (!AuthHelper.matches(pin, settings.pinHash)) return false
        when (action) {
            "turn_off" -> (getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager)
                .removeActiveAdmin(UninstallProtect.admin(this))
            "uninstall" -> settings.installUnlocked = true
        }
        setResult(RESULT_OK)
        finish()
        return true
    }
}
