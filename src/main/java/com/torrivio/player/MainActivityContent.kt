/*
 * Builds the activity's whole Compose UI and picks exactly one screen per composition through a
 * priority chain: license gate, vault PIN setup, app PIN setup, PIN change, vault prompt, lock
 * screen, then the library. The chain reads the current space name from AppSpace.currentFlow, the
 * AuthSession unlock flag and a handful of remembered local flags that the screens' callbacks flip
 * to move between steps. Separate LaunchedEffects cancel any open FingerprintBinder prompt
 * whenever those flags or the space change, auto-start a fingerprint prompt while locked, and on
 * each resume tick recheck the license and possibly cover the screen for direct playback.
 */
package com.torrivio.player

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.torrivio.player.data.AppSpace
import com.torrivio.player.data.AuthHelper
import com.torrivio.player.data.AuthSession
import com.torrivio.player.data.License
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.PrivacyStore
import com.torrivio.player.data.SettingsStore
import com.torrivio.player.ui.UpdateHost

/**
 * Holds the MainActivity so the composable can reach its flows, biometric helpers and navigation;
 * the activity calls the instance like a function through invoke.
 */
internal class MainActivityContent(private val activity: MainActivity) {

    @Composable
    operator fun invoke() {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // The current space name; the value "vault" selects the vault store for lock
            // decisions, anything else selects the main store.
            val state = AppSpace.currentFlow.collectAsState()
            // Keyed on the space name, so switching spaces re-runs getInstance and builds a new
            // unnamed SettingsStore below.
            val repository = remember(readText(state)) {
                MediaRepository.getInstance(activity.applicationContext)
            }
            val store = remember(readText(state)) {
                SettingsStore(activity.applicationContext)
            }
            // Named "main" and remembered without a key, so the PIN hash, app-lock switch and
            // license data stay on one store whichever space is active.
            val mainStore = remember {
                SettingsStore(activity.applicationContext, "main")
            }
            val vaultStore = remember {
                PrivacyStore(activity.applicationContext)
            }
            val unlocked = AuthSession.unlocked.collectAsState()
            val resumeTick = activity.resumeTick.collectAsState()
            val settingAppPin = remember { mutableStateOf(false) }
            val changingPin = remember { mutableStateOf(false) }
            val settingVaultPin = remember { mutableStateOf(false) }
            // Set by the create-vault callback when no app PIN exists yet, and read when app-PIN
            // setup finishes to decide whether to continue into vault PIN setup.
            val vaultSetupPending = remember { mutableStateOf(false) }
            val vaultPrompt = remember { mutableStateOf(false) }
            val hasBiometric = activity.canUseBiometric()
            // Only one store is consulted: in "vault" mainLocked is false and only
            // vaultStore.lockRequired matters, and the reverse holds in any other space.
            val vaultLocked = readText(state) == "vault" && vaultStore.lockRequired(hasBiometric)
            val mainLocked = readText(state) != "vault" && mainStore.lockRequired(hasBiometric)
            val lockRequired = vaultLocked || mainLocked
            // Initialised once here and refreshed on every resume tick below.
            val licensed = remember {
                mutableStateOf(License.ensureAndActive(mainStore))
            }
            // The keys include every flag that swaps the visible screen, so any screen change
            // cancels a fingerprint prompt that belonged to the previous screen.
            LaunchedEffect(
                readFlag(licensed),
                lockRequired,
                readFlag(unlocked),
                readFlag(settingAppPin),
                readFlag(changingPin),
                readFlag(settingVaultPin),
                readFlag(vaultPrompt),
            ) {
                FingerprintBinder.cancel()
            }
            LaunchedEffect(readText(state)) {
                FingerprintBinder.cancel()
            }
            // Re-runs when the unlock flag, space or lock requirement changes, and prompts only if
            // the device can use biometrics and at least one fingerprint binding is enabled.
            LaunchedEffect(readFlag(unlocked), readText(state), lockRequired) {
                if (lockRequired && !readFlag(unlocked) && activity.canUseBiometric() &&
                    FingerprintBinder.anyEnabled(activity.applicationContext)
                ) {
                    activity.promptFingerprint(mainStore.appLockEnabled) { activity.afterFingerprintUnlock(it) }
                }
            }
            // Runs on first composition and again each time the activity bumps resumeTick; the
            // local license result is written first, then the server check may overwrite it.
            LaunchedEffect(readCount(resumeTick)) {
                writeFlag(licensed, License.ensureAndActive(mainStore))
                // 再向服务器核对一次（LicenseCheck.kt）
                licenseCheck(mainStore, activity, licensed)
            }
            // 回到前台时：已解锁（或无需解锁）且上次在看视频/图片，就盖上封面直接回播
            LaunchedEffect(readCount(resumeTick), readFlag(unlocked)) {
                // lockRequired is the value captured in the composition that launched this effect.
                showCoverIfVisual(lockRequired, activity, mainStore, unlocked)
            }
            // The license gate outranks every other branch, including PIN setup and the lock
            // screen.
            if (!readFlag(licensed)) {
                // Keyed on Unit, so it runs once each time this branch enters composition, closing
                // any fingerprint prompt while the license screen shows.
                LaunchedEffect(Unit) {
                    FingerprintBinder.cancel()
                }
                // Setting licensed to true lets the next recomposition fall through to the
                // branches below.
                LicenseScreen(mainStore, { writeFlag(licensed, true) })
            } else if (readFlag(settingVaultPin)) {
                Box(Modifier.fillMaxSize()) {
                    // Back only clears this flag; the chain then shows whatever the remaining
                    // state selects.
                    BackHandler { writeFlag(settingVaultPin, false) }
                    // The check lambda returns true when the entered PIN matches the main PIN
                    // hash.
                    SetPinScreen(
                        "\u8bbe\u7f6e\u9690\u79c1\u7a7a\u95f4 6 \u4f4d\u5bc6\u7801",
                        "\u518d\u8f93\u5165\u4e00\u6b21\u9690\u79c1\u5bc6\u7801",
                        { AuthHelper.matches(it, mainStore.pinHash) },
                        { pin ->
                            vaultStore.enable(pin)
                            // The flag is cleared before switching to the vault and unlocking, so
                            // the user lands inside the vault without seeing its lock screen.
                            writeFlag(settingVaultPin, false)
                            AppSpace.enter("vault")
                            AuthSession.unlock()
                        },
                    )
                }
            } else if (readFlag(settingAppPin)) {
                // The check is true only when a vault exists and the PIN matches its hash; with no
                // vault it is always false.
                SetPinScreen(
                    validate = { vaultStore.enabled && AuthHelper.matches(it, vaultStore.pinHash) },
                    onDone = { pin ->
                        mainStore.pinHash = AuthHelper.hashPin(pin)
                        mainStore.appLockEnabled = true
                        writeFlag(settingAppPin, false)
                        // Setting the app PIN first was only a step towards creating the vault
                        if (readFlag(vaultSetupPending)) {
                            // settingVaultPin is checked earlier in the chain than settingAppPin,
                            // so the next composition shows vault PIN setup.
                            writeFlag(vaultSetupPending, false)
                            writeFlag(settingVaultPin, true)
                        } else {
                            // Unlocking here keeps the lock just switched on from asking at once
                            // for the PIN the user has just chosen.
                            AuthSession.unlock()
                        }
                    },
                )
            } else if (readFlag(changingPin)) {
                // The hash to verify depends on the space active at composition time.
                val currentHash = if (AppSpace.isVault) vaultStore.pinHash else mainStore.pinHash
                ChangePinScreen(
                    currentHash,
                    { pin ->
                        if (AppSpace.isVault) {
                            vaultStore.enable(pin)
                        } else {
                            // Changing the main PIN also switches the app lock on, even if it was
                            // off before.
                            mainStore.pinHash = AuthHelper.hashPin(pin)
                            mainStore.appLockEnabled = true
                        }
                        writeFlag(changingPin, false)
                        AuthSession.unlock()
                        Toast.makeText(activity, "\u5bc6\u7801\u5df2\u4fee\u6539", Toast.LENGTH_SHORT).show()
                    },
                    { writeFlag(changingPin, false) },
                    // The shared lock screen tells the spaces apart by PIN, so the new PIN may not
                    // be the other space's.
                    {
                        // Returns true when the new PIN collides: in the vault it is compared with
                        // the main hash, in main with the vault hash, and only if a vault exists.
                        if (AppSpace.isVault) AuthHelper.matches(it, mainStore.pinHash)
                        else vaultStore.enabled && AuthHelper.matches(it, vaultStore.pinHash)
                    },
                )
            } else if (readFlag(vaultPrompt)) {
                Box(Modifier.fillMaxSize()) {
                    BackHandler { writeFlag(vaultPrompt, false) }
                    // This prompt offers fingerprint only when a vault-specific binding is
                    // enabled.
                    val fingerprintEnabled =
                        hasBiometric && FingerprintBinder.vaultEnabled(activity.applicationContext)
                    val title =
                        if (fingerprintEnabled) "\u8f93\u5165\u9690\u79c1\u7a7a\u95f4\u5bc6\u7801\u6216\u4f7f\u7528\u6307\u7eb9" else
                            "\u8f93\u5165\u9690\u79c1\u7a7a\u95f4\u5bc6\u7801"
                    LockScreen(
                        title,
                        true,
                        fingerprintEnabled,
                        { pin ->
                            if (AuthHelper.matches(pin, vaultStore.pinHash)) {
                                AppSpace.enter("vault")
                                AuthSession.unlock()
                                writeFlag(vaultPrompt, false)
                                true
                            } else {
                                false
                            }
                        },
                        {
                            // The fingerprint result is ignored here and success goes straight
                            // into the vault, whereas the lock branches pass it to
                            // afterFingerprintUnlock.
                            activity.promptFingerprint(true) { _ ->
                                AppSpace.enter("vault")
                                AuthSession.unlock()
                                writeFlag(vaultPrompt, false)
                            }
                        },
                    )
                }
            } else if (lockRequired && !readFlag(unlocked)) {
                // Inside the vault only the vault PIN unlocks; the main PIN is not tried.
                if (readText(state) == "vault") {
                    val fingerprintEnabled =
                        hasBiometric && FingerprintBinder.enabledForCurrent(activity.applicationContext)
                    val title =
                        if (fingerprintEnabled) "\u8f93\u5165\u9690\u79c1\u7a7a\u95f4\u5bc6\u7801\u6216\u4f7f\u7528\u6307\u7eb9" else
                            "\u8f93\u5165\u9690\u79c1\u7a7a\u95f4\u5bc6\u7801"
                    LockScreen(
                        title,
                        true,
                        fingerprintEnabled,
                        { pin ->
                            if (AuthHelper.matches(pin, vaultStore.pinHash)) {
                                AppSpace.enter("vault")
                                AuthSession.unlock()
                                true
                            } else {
                                false
                            }
                        },
                        {
                            activity.promptFingerprint(true) { activity.afterFingerprintUnlock(it) }
                        },
                    )
                } else {
                    // The main lock screen gets an empty title and the app-lock switch, and
                    // fingerprint is offered if any binding is enabled.
                    val appLockEnabled = mainStore.appLockEnabled
                    val fingerprintEnabled =
                        hasBiometric && FingerprintBinder.anyEnabled(activity.applicationContext)
                    LockScreen(
                        "",
                        appLockEnabled,
                        fingerprintEnabled,
                        { pin ->
                            // The shared lock screen accepts either PIN and opens the matching space
                            if (vaultStore.enabled && AuthHelper.matches(pin, vaultStore.pinHash)) {
                                FingerprintBinder.cancel()
                                AppSpace.enter("vault")
                                AuthSession.unlock()
                                true
                            } else if (mainStore.appLockEnabled && AuthHelper.matches(pin, mainStore.pinHash)) {
                                FingerprintBinder.cancel()
                                AppSpace.enter("main")
                                AuthSession.unlock()
                                true
                            } else {
                                false
                            }
                        },
                        {
                            activity.promptFingerprint(mainStore.appLockEnabled) { activity.afterFingerprintUnlock(it) }
                        },
                    )
                }
            } else {
                // A pending shared URI blocks the direct-playback cover so the shared item is not
                // hidden.
                val pendingUri = activity.pendingShare.collectAsState().value
                // The cover needs all three: the activity's cover flag, the returnPlayDirect
                // setting and no pending share; meanwhile a plain black box shows.
                if (readFlag(activity.coverForResume.collectAsState()) && mainStore.returnPlayDirect &&
                    pendingUri.isNullOrBlank()
                ) {
                    LaunchedEffect(readText(state)) {
                        resumeLastPlaybackOrCover(activity, store)
                    }
                    Box(Modifier.fillMaxSize().background(Color.Black))
                } else {
                    // Keyed on the space name, so LibraryScreen's remembered state is discarded
                    // when the space changes.
                    key(readText(state)) {
                        LibraryScreen(
                            repository,
                            store,
                            { media, list -> activity.openItem(media, list) },
                            { writeFlag(settingAppPin, true) },
                            { writeFlag(changingPin, true) },
                            {
                                // A blank main hash means no app PIN yet; vault setup is then
                                // chained behind app-PIN setup via vaultSetupPending.
                                if (mainStore.pinHash.isBlank()) {
                                    writeFlag(vaultSetupPending, true)
                                    writeFlag(settingAppPin, true)
                                } else {
                                    writeFlag(settingVaultPin, true)
                                }
                            },
                            {
                                // A vault that needs no PIN is entered and unlocked directly,
                                // without the prompt screen.
                                if (vaultStore.needsPin) {
                                    writeFlag(vaultPrompt, true)
                                } else {
                                    AppSpace.enter("vault")
                                    AuthSession.unlock()
                                }
                            },
                            { AppSpace.enter("main") },
                        )
                    }
                    // 有新版本时盖在主页上的更新弹窗
                    UpdateHost(activity)
                }
            }
        }
    }

    /**
     * Reading State.value during composition subscribes this composable to the state, so a change
     * recomposes it; these helpers only read or write value.
     */
    private fun readFlag(state: State<Boolean>): Boolean {
        return state.value
    }

    private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun readText(state: State<String>): String {
        return state.value
    }

    private fun readCount(state: State<Int>): Int {
        return state.value
    }
}
