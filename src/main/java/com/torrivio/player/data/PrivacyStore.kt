package com.torrivio.player.data

import android.content.Context
import java.io.File

/**
 * All settings live in the private "torrivio_privacy" preferences. The setters use apply(), so
 * writes reach disk asynchronously.
 */
class PrivacyStore(context: Context) {

    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("torrivio_privacy", Context.MODE_PRIVATE)

    /** Privacy feature on at all (only counts while a PIN hash exists). */
    var enabled: Boolean
        get() = prefs.getBoolean("enabled", false) && pinHash.isNotBlank()
        set(v) { prefs.edit().putBoolean("enabled", v).apply() }

    /**
     * An empty hash means no PIN, and enabled and needsPin then both read false.
     */
    var pinHash: String
        get() = prefs.getString("pin_hash", "") ?: ""
        set(v) { prefs.edit().putString("pin_hash", v).apply() }

    var biometricEnabled: Boolean
        get() = prefs.getBoolean("biometric", false)
        set(v) { prefs.edit().putBoolean("biometric", v).apply() }

    /** Which enrolled fingerprint biometric is bound to. */
    var fingerprintId: Int
        get() = prefs.getInt("fp_id", 0)
        set(v) { prefs.edit().putInt("fp_id", v).apply() }

    /** PIN lock switch, separate from [enabled]; on by default. */
    var pinLockOn: Boolean
        get() = prefs.getBoolean("pin_lock", true)
        set(v) { prefs.edit().putBoolean("pin_lock", v).apply() }

    /**
     * Needs the feature on, the PIN switch on and a stored hash.
     */
    val needsPin get() = enabled && pinLockOn && pinHash.isNotBlank()

    /** Would the gate be shown right now? */
    fun lockRequired(biometricAvailable: Boolean): Boolean =
        enabled && (needsPin || (biometricEnabled && biometricAvailable))

    /** Turn on with a fresh PIN (sets the hash). pinLockOn is *forced* on
     *  so that the new PIN actually gates the space. */
    fun enable(pin: String) {
        // The hash is stored first because enabled reads false while the hash is blank.
        pinHash = AuthHelper.hashPin(pin)
        enabled = true
        pinLockOn = true
    }

    /**
     * Destroy the vault: reset the privacy settings, delete the vault
     * preferences, files and thumbnails, drop the in-memory vault space
     * and switch back to the main space.
     */
    fun wipe() {
        enabled = false
        pinHash = ""
        // pinLockOn goes back to its default of true, not false.
        pinLockOn = true
        biometricEnabled = false
        fingerprintId = 0
        app.deleteSharedPreferences("torrivio_settings_vault")
        app.deleteSharedPreferences("torrivio_media_vault")
        File(app.filesDir, "vault").deleteRecursively()
        File(app.cacheDir, "vault_thumbs").deleteRecursively()
        MediaRepository.drop("vault")
        AppSpace.enter("main")
    }
}
