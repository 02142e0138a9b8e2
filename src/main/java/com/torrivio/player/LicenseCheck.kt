/*
 * Refreshes the stored licence from the remote status service unless it is lifetime, then clears
 * the licensed flag when settings no longer show an active licence.
 */
package com.torrivio.player

import androidx.compose.runtime.MutableState
import com.torrivio.player.data.License
import com.torrivio.player.data.LicenseApi
import com.torrivio.player.data.SettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun licenseCheck(
    mainSettings: SettingsStore,
    activity: MainActivity,
    licensed: MutableState<Boolean>
) {
                    // Lifetime licences skip the remote status check
                    if (!License.isLifetime(mainSettings)) {
                        val device = License.deviceCode(activity.applicationContext)
                        // The network call runs on the IO dispatcher so the caller's thread is not
                        // blocked.
                        val remote = withContext(Dispatchers.IO) {
                            LicenseApi.status(device)
                        }
                        LicenseApi.merge(mainSettings, remote)
                    }
                    // Only ever sets false; an active licence leaves the flag as it was.
                    if (!License.isActive(mainSettings)) licensed.value = false
                }
