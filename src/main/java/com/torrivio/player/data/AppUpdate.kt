package com.torrivio.player.data

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.CookieHandler
import java.net.CookieManager
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * Checks the update manifest, downloads the APK and verifies its size,
 * SHA-256, package name, version code and signer against the installed app
 * before it is handed out for installation.
 */
object AppUpdate {

    const val MANIFEST_URL = "https://update-host.example/sy-update/latest.json"
    const val USER_AGENT = "TorriVio-Update/1"
    const val PKG = "com.torrivio.player"
    const val AUTHORITY = "com.torrivio.player.updatefiles"

    private const val PREFS = "torrivio_update"

    /** Manifest is tiny; cap what the endpoint may push into memory. */
    private const val MAX_JSON = 64 * 1024

    enum class Phase { IDLE, DOWN, VERIFY, READY, ERROR }

    data class Release(
        val code: Long,
        val name: String,
        val minCode: Long,
        val size: Long,
        val sha256: String,
        val notes: String,
        val apkUrl: String,
    )

    data class State(
        val release: Release? = null,
        /** Dialog visible. */
        val show: Boolean = false,
        val phase: Phase = Phase.IDLE,
        val done: Long = 0L,
        val total: Long = 0L,
        val err: String = "",
        val checking: Boolean = false,
    )

    enum class CheckResult { FOUND, NONE, FAILED, BUSY }

    @Volatile private var lastOkAt = 0L
    @Volatile private var lastFailAt = 0L
    @Volatile private var started = false

    // Last release the user postponed, and when.
    @Volatile private var laterCode = 0L
    @Volatile private var laterAt = 0L

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Guards `started` and the ownership of `downloading`.
    private val lock = Any()
    private val inFlight = AtomicBoolean(false)
    @Volatile private var downloading = false

    @Suppress("DEPRECATION")
    fun codeOf(pi: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()

    fun installedCode(c: Context): Long = try {
        codeOf(c.packageManager.getPackageInfo(c.packageName, 0))
    } catch (_: Exception) {
        0L
    }

    fun installedName(c: Context): String = try {
        c.packageManager.getPackageInfo(c.packageName, 0).versionName ?: ""
    } catch (_: Exception) {
        ""
    }

    fun isMandatory(c: Context, r: Release) = UpdatePolicy.isMandatory(r.minCode, installedCode(c))

    /**
     * The directory is created on every lookup, so a folder wiped while running is restored.
     */
    fun dir(c: Context) = File(c.filesDir, "update").apply { if (!isDirectory) mkdirs() }
    private fun apkFile(c: Context, code: Long) = File(dir(c), UpdatePolicy.apkName(code))
    private fun partFile(c: Context, code: Long) = File(dir(c), UpdatePolicy.partName(code))

    /** First call per process cleans up and restores the cached offer; then checks if due. */
    fun onForeground(context: Context) {
        val c = context.applicationContext
        scope.launch {
            // Double-checked on the volatile flag, so cleanup and cache restore run once per
            // process even when several foreground calls race.
            if (!started) synchronized(lock) {
                if (!started) {
                    started = true
                    cleanup(c)
                    restoreCached(c)
                }
            }
            // This runs after the restore in the same coroutine, so the cached offer is published
            // before a fresh result can replace it.
            if (UpdatePolicy.dueForCheck(System.currentTimeMillis(), lastOkAt, lastFailAt)) {
                check(c, manual = false)
            }
        }
    }

    /** User-initiated check. `onResult` is called on the main thread. */
    fun checkNow(context: Context, onResult: (CheckResult) -> Unit) {
        val c = context.applicationContext
        // Reported on the calling thread, unlike the result of a real check, which arrives on
        // Main.
        if (_state.value.checking) { onResult(CheckResult.BUSY); return }
        scope.launch {
            val result = check(c, manual = true)
            withContext(Dispatchers.Main) { onResult(result) }
        }
    }

    private fun check(c: Context, manual: Boolean): CheckResult {
        // This compare-and-set is the real guard against two checks at once. The `checking` test
        // in checkNow is only a fast path, and both callers can pass it together.
        if (!inFlight.compareAndSet(false, true)) return CheckResult.BUSY
        _state.update { it.copy(checking = true) }
        try {
            // Unreachable: keep the cached offer.
            val raw = fetchManifest() ?: run {
                lastFailAt = System.currentTimeMillis()
                return CheckResult.FAILED
            }
            lastOkAt = System.currentTimeMillis()
            prefs(c).edit().putLong("lastOkAt", lastOkAt).apply()
            // An empty body means "no release" and clears the cache. A null body already returned
            // FAILED above and left the cache alone.
            val rel = if (raw.isEmpty()) null else parse(c, raw)
            if (rel == null) {
                prefs(c).edit().remove("manifest").apply()
                // Don't wipe an in-progress/ready download's state.
                if (!downloading) _state.update { State() }
                return CheckResult.NONE
            }
            // Only a parsed manifest becomes the cache.
            prefs(c).edit().putString("manifest", raw).apply()
            offer(c, rel, manual)
            return CheckResult.FOUND
        } finally {
            _state.update { it.copy(checking = false) }
            inFlight.set(false)
        }
    }

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun restoreCached(c: Context) {
        val p = prefs(c)
        // Clamp a future value (clock rolled back), or the next check waits
        // until the clock catches up.
        lastOkAt = p.getLong("lastOkAt", 0L).let { if (it > System.currentTimeMillis()) 0L else it }
        val raw = p.getString("manifest", null) ?: return
        val rel = parse(c, raw) ?: run {
            // A cached manifest that no longer parses never will: evict it.
            p.edit().remove("manifest").apply()
            return
        }
        offer(c, rel, manual = false)
    }

    // Publishes a release: the same APK keeps its state, a running download
    // is left alone, anything else becomes a fresh offer.
    private fun offer(c: Context, rel: Release, manual: Boolean) {
        val installed = installedCode(c)
        val prompt = UpdatePolicy.shouldPrompt(
            rel.code, installed, rel.minCode,
            laterCode, laterAt, System.currentTimeMillis(), manual,
        )
        // A match needs both code and hash, so a re-published build with the same code but a new
        // SHA-256 becomes a fresh offer.
        _state.update { s ->
            if (s.release != null && s.release.code == rel.code && s.release.sha256 == rel.sha256) {
                // Same APK: never hide a dialog that is already shown.
                s.copy(release = rel, show = s.show || prompt)
            } else if (downloading) {
                // A download owns the slot.
                s
            } else {
                // `total` is the size the manifest promised.
                State(release = rel, show = prompt, total = rel.size, checking = s.checking)
            }
        }
    }

    /** Hides the dialog and snoozes the offered release. */
    fun later() {
        // Without an offered release there is nothing to snooze and the dialog state is unchanged.
        val offered = _state.value.release ?: return
        laterCode = offered.code
        laterAt = System.currentTimeMillis()
        _state.update { it.copy(show = false) }
    }

    /** null = unreachable or unexpected status (retry, must not cache as "no update").
     *  "" = no release: 204/404/410 or an oversized manifest. */
    private fun fetchManifest(): String? {
        var c: HttpURLConnection? = null
        return try {
            c = open(MANIFEST_URL)
            c.setRequestProperty("Accept", "application/json")
            when (c.responseCode) {
                200 -> c.inputStream.use { s ->
                    val out = ByteArrayOutputStream()
                    val buf = ByteArray(8192)
                    var n = s.read(buf)
                    while (n >= 0) {
                        out.write(buf, 0, n)
                        // refuse oversized rather than parse a truncated prefix
                        if (out.size() > MAX_JSON) return ""
                        n = s.read(buf)
                    }
                    out.toString("UTF-8")
                }
                204, 404, 410 -> ""
                else -> null
            }
        } catch (_: Exception) {
            null
        } finally {
            c?.disconnect()
        }
    }

    /** Plain GET without cookies, caches, redirects or compression. */
    private fun open(url: String): HttpURLConnection {
        dropCookies(url)
        val c = URL(url).openConnection() as HttpURLConnection
        // A 3xx is not followed. In fetchManifest it falls to `else` and counts as a failure, and
        // in fetch it returns false.
        c.instanceFollowRedirects = false
        c.useCaches = false
        c.connectTimeout = 10_000
        c.readTimeout = 30_000
        c.requestMethod = "GET"
        c.setRequestProperty("User-Agent", USER_AGENT)
        // Without compression the byte counts match the manifest size, and Content-Range offsets
        // refer to the raw APK bytes.
        c.setRequestProperty("Accept-Encoding", "identity")
        c.setRequestProperty("Cache-Control", "no-cache")
        return c
    }

    // Removes stored cookies for the URL from the default cookie jar.
    private fun dropCookies(url: String) {
        try {
            val jar = CookieHandler.getDefault() as? CookieManager ?: return
            val store = jar.cookieStore ?: return
            val uri = URI(url)
            // Snapshot, then remove: don't mutate the store while iterating its list.
            store.get(uri).toList().forEach { store.remove(uri, it) }
        } catch (_: Exception) {
        }
    }

    /** null if not a same-package strictly newer release with full integrity. */
    fun parse(c: Context, raw: String): Release? { return try {
        val o = JSONObject(raw)
        val code = o.optLong("code", 0)
        val size = o.optLong("size", 0)
        val sha = o.optString("sha256", "").trim().lowercase(Locale.US)
        // A negative minCode is treated as 0.
        val minCode = o.optLong("minCode", 0).coerceAtLeast(0)
        // One shared integrity rule - see UpdatePolicy.manifestOk.
        if (!UpdatePolicy.manifestOk(code, size, sha, minCode)) return null
        if (!UpdatePolicy.isNewer(code, installedCode(c))) return null

        // A manifest without a "package" field is accepted, and only a different value rejects it.
        if (o.optString("package", PKG) != PKG) return null

        // "url" wins, with "file" as a fallback. A null from resolveApkUrl rejects the whole
        // manifest.
        val url = o.optString("url", "").ifBlank { o.optString("file", "") }
        val apk = UpdatePolicy.resolveApkUrl(MANIFEST_URL, url) ?: return null

        val notes = when (val n = o.opt("notes")) {
            is String -> n
            is JSONObject -> n.optString("zh", "")
            else -> ""
        }.take(4000) // capped
        // The display name is cut to 40 characters.
        Release(code, o.optString("name", "").take(40), minCode, size, sha, notes, apk)
    } catch (_: Exception) {
        null
    } }

    fun start(context: Context) {
        val c = context.applicationContext
        val rel = _state.value.release ?: return
        // Ownership of the download is decided under `lock`: a double tap
        // starts one download, and a READY APK already on disk is not fetched again.
        synchronized(lock) {
            when {
                downloading -> return
                // A READY APK on disk is not fetched again. readyFile re-verifies it before
                // handing it out.
                _state.value.phase == Phase.READY && apkFile(c, rel.code).exists() -> return
                else -> downloading = true
            }
        }
        // The phase is set before the coroutine starts, so the UI shows DOWN at once and `done`
        // restarts at 0.
        _state.update { it.copy(phase = Phase.DOWN, done = 0, total = rel.size, err = "") }
        scope.launch {
            // `downloading` must clear on EVERY path, or one unlucky throw
            // (disk full mid-write) blocks all future attempts until kill.
            try { download(c, rel) } catch (_: Throwable) { fail("net") } finally { downloading = false }
        }
    }

    private fun fail(code: String) {
        _state.update { it.copy(phase = Phase.ERROR, err = code) }
    }

    private suspend fun download(c: Context, rel: Release) {
        val apk = apkFile(c, rel.code)
        val part = partFile(c, rel.code)
        // Only a byte-complete part is renamed to the APK.
        if (!apk.exists()) {
            if (part.length() > rel.size) part.delete() // wrong file, not ours
            var failures = 0
            // Each pass resumes from the current part length. Only failures count toward the
            // limit, with waits of 1500, 3000 and 4500 ms before the fourth failure gives up.
            while (part.length() < rel.size) {
                if (!fetch(rel.apkUrl, part, rel.size)) {
                    // bounded retries with a growing delay
                    if (++failures >= 4) { fail("net"); return }
                    delay(1500L * failures)
                }
            }
            // The loop exits only at length >= size, and fetch deletes a part that would
            // overshoot, so any mismatch here is rejected.
            if (part.length() != rel.size) { part.delete(); fail("bad_size"); return }
            if (!part.renameTo(apk)) { part.delete(); fail("disk"); return }
        }
        // `done` is set to the full size so progress reads complete during hashing and package
        // checks.
        _state.update { it.copy(phase = Phase.VERIFY, done = rel.size) }
        val bad = verify(c, apk, rel)
        // The part was already renamed, so deleting the APK here makes the next start download
        // from zero.
        if (bad != null) { apk.delete(); fail(bad); return }
        _state.update { it.copy(phase = Phase.READY) }
    }

    /** true = the part is complete and byte-exact. false = caller decides wait or retry. */
    private fun fetch(url: String, part: File, size: Long): Boolean {
        var c: HttpURLConnection? = null
        return try {
            var from = part.length()
            c = open(url)
            // Resume a partial download.
            if (from > 0) c.setRequestProperty("Range", "bytes=$from-")
            val code = c.responseCode
            val append = when {
                // The server ignored Range and sent the whole file, so it is written from offset 0
                // with append off, which truncates the old part.
                code == 200 -> { from = 0; false }
                code == 206 -> {
                    // A partial response to a request that asked for no range cannot be placed in
                    // the file.
                    if (from <= 0) return false
                    // The partial body must start exactly at our offset.
                    if (!(c.getHeaderField("Content-Range") ?: "")
                        .startsWith("bytes $from-")) { part.delete(); return false }
                    true
                }
                // Range not satisfiable: the part is bad.
                code == 416 -> { part.delete(); return false }
                else -> return false
            }
            // After a 200 this resets progress to 0. After a 206 it jumps to the resumed offset.
            _state.update { it.copy(done = from) }
            var pos = from
            c.inputStream.use { input ->
                FileOutputStream(part, append).use { out ->
                    val buf = ByteArray(1 shl 16)
                    var last = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        // More bytes than promised: not our file.
                        if (pos + n > size) { part.delete(); return false }
                        out.write(buf, 0, n)
                        pos += n
                        val now = System.currentTimeMillis()
                        // Progress is published at most about five times a second rather than once
                        // per 64 KiB read.
                        if (now - last > 200) { last = now; _state.update { it.copy(done = pos) } }
                    }
                    // Flush to disk before the part can be renamed.
                    out.fd.sync()
                }
            }
            _state.update { it.copy(done = pos) }
            // A short body returns false, and the caller retries with a Range from the new length.
            pos == size
        } catch (_: Exception) {
            false
        } finally {
            c?.disconnect()
        }
    }

    /** null=safe. Code: bad_size bad_sha bad_pkg bad_ver bad_sig. */
    fun verify(c: Context, apk: File, rel: Release): String? {
        return try {
            if (apk.length() != rel.size) return "bad_size"
            if (sha256(apk) != rel.sha256) return "bad_sha"

            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

            val pm = c.packageManager
            val pi = pm.getPackageArchiveInfo(apk.absolutePath, flags)
                ?: return "bad_pkg"
            // The running app must also be PKG, so a build under another package name never
            // approves an update.
            if (pi.packageName != PKG || c.packageName != PKG) return "bad_pkg"

            val code = codeOf(pi)
            // The archive must be newer than what is installed and must carry exactly the code the
            // manifest announced.
            if (code <= installedCode(c)) return "bad_ver"
            if (code != rel.code) return "bad_ver"

            val mine = signers(pm.getPackageInfo(c.packageName, flags))
            val theirs = signers(pi)
            // emptySet()==emptySet would approve a cert-less build:
            if (mine.isEmpty() || mine != theirs) return "bad_sig"
            null
        } catch (_: Throwable) {
            "bad_pkg" // strict: any doubt = reject
        }
    }

    private fun signers(pi: PackageInfo?): Set<String> {
        if (pi == null) return emptySet()
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            pi.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") pi.signatures
        // A null signer array becomes empty. Because sets are compared, signer order does not
        // matter.
        return info.orEmpty().mapNotNull {
            // SHA-256 of each signer certificate; skipped if hashing fails.
            try {
                hex(MessageDigest.getInstance("SHA-256").digest(it.toByteArray()))
            } catch (_: Exception) {
                null
            }
        }.toSet()
    }

    private fun sha256(f: File): String {
        val d = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { s ->
            val b = ByteArray(1 shl 16)
            var n = s.read(b)
            while (n >= 0) {
                d.update(b, 0, n); n = s.read(b)
            }
        }
        return hex(d.digest())
    }

    /**
     * The mask stops negative bytes from sign-extending, so byte -1 becomes "ff", not "ffffffff".
     */
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * The downloaded APK if the state is READY. Re-verified on every call:
     * the phase only tells what the UI may offer, the file itself may have
     * changed on disk since.
     */
    fun readyFile(c: Context): File? {
        val s = _state.value
        val rel = s.release ?: return null
        if (s.phase != Phase.READY) return null
        val f = apkFile(c, rel.code)
        // A READY phase with no file on disk becomes an error, so the UI stops offering install.
        if (!f.exists()) { fail("bad_size"); return null }

        val failure = verify(c, f, rel)
        // A file that fails re-verification is deleted, so a later start downloads it again.
        if (failure != null) { f.delete(); fail(failure); return null }
        return f
    }

    /** Deletes the files UpdatePolicy marks stale for the installed version. */
    fun cleanup(c: Context) {
        try {
            val installed = installedCode(c)
            dir(c).listFiles()?.forEach { f ->
                if (UpdatePolicy.isStaleFile(f.name, installed)) {
                    // Stale directories are removed with their contents. Failures are swallowed,
                    // since cleanup only saves space.
                    if (f.isDirectory) f.deleteRecursively() else f.delete()
                }
            }
        } catch (_: Exception) {
        }
    }
}
