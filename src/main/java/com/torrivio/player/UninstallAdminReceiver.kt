package com.torrivio.player

import android.app.admin.DeviceAdminReceiver

/** 设备管理器：不用任何策略，只为激活后不能被直接卸载。 */
class UninstallAdminReceiver : DeviceAdminReceiver()
