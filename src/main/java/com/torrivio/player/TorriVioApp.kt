package com.torrivio.player

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.torrivio.player.data.AppUpdate
import com.torrivio.player.data.AuthSession

/**
 * 应用级生命周期：真正离开应用（按 Home、切到别的应用、最后一个页面退到后台）时锁上会话；
 * 应用内跳转（拉起子页面、系统设置页、安装器）先调 beginInAppNavigation，就不算离开。
 */
class TorriVioApp : Application() {

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                started++
                // 从后台回到前台：看看有没有新版本（节流在 AppUpdate 里）
                if (started == 1) AppUpdate.onForeground(activity)
                // 已经回到本应用的页面：这次跳转结束
                inAppNavigation = false
            }

            override fun onActivityStopped(activity: Activity) {
                started--
                // 旋转屏幕重建不算离开
                if (started <= 0 && !inAppNavigation && !activity.isChangingConfigurations) {
                    AuthSession.lock()
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    companion object {
        /** 前台（已 start 未 stop）的页面数。 */
        private var started = 0

        /** 正由本应用拉起另一个页面；下一个页面 start 时清掉。 */
        @Volatile
        private var inAppNavigation = false

        fun beginInAppNavigation() {
            inAppNavigation = true
        }

        /** onUserLeaveHint：拉起子页面时也会触发，所以先看是不是应用内跳转。 */
        fun onPossibleLeave() {
            if (!inAppNavigation) AuthSession.lock()
        }
    }
}
