/*
 * Lets two devices on one local network pass a media file from one to the other. The receiving
 * side, startReceiver, runs a small HTTP server on HTTP_PORT and broadcasts a UDP beacon every 800
 * ms carrying a four-digit PIN, that port and a device name. The sending side hears those beacons
 * through listenPeers, which turns each into a LanPeer, and then posts the file to that peer with
 * send. An upload is one POST whose body is the optional cover bytes followed by the media bytes,
 * with metadata in custom headers. The receiver checks the PIN, splits the body at the cover
 * length into two cache files and hands both to onItem.
 */
package com.torrivio.player.data

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random

/**
 * Both ends share these constants: beacons go to DISCOVER_PORT and carry HTTP_PORT, and
 * parseBeacon requires MAGIC as the first beacon field.
 */
object LanShare {
    const val DISCOVER_PORT = 19528
    const val HTTP_PORT = 19529
    private const val MAGIC = "TORRIVIO1"

    /**
     * Prefers the system device name, falls back to Build.MODEL when that is missing or blank, and
     * falls back to a fixed label when both are blank; the result is capped at 20 characters and
     * becomes the beacon's name field.
     */
    fun deviceName(context: Context): String {
        val global = runCatching { Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME) }.getOrNull()
        return (global?.trim()?.ifBlank { Build.MODEL ?: "" } ?: Build.MODEL ?: "")
            .trim()
            .ifBlank { "私影" }
            .take(20)
    }

    /**
     * Collects the IPv4 addresses of every interface that is up and not loopback, then prefers one
     * starting with 192.168., 10. or 172.; otherwise it returns the first one found, or null when
     * there are none or enumeration throws.
     */
    fun localIpv4(): String? {
        val out = mutableListOf<String>()
        runCatching {
            val ifaces = NetworkInterface.getNetworkInterfaces() ?: return@runCatching
            for (iface in Collections.list(ifaces)) {
                if (!iface.isUp || iface.isLoopback) continue
                for (addr in Collections.list(iface.inetAddresses)) {
                    if (addr is Inet4Address && !addr.isLoopbackAddress) {
                        // A null hostAddress skips just that address.
                        out += addr.hostAddress ?: continue
                    }
                }
            }
        }
        return out.firstOrNull { it.startsWith("192.168.") || it.startsWith("10.") || it.startsWith("172.") } ?: out.firstOrNull()
    }

    /**
     * Zero-padded so small values still give four digits, e.g. 7 becomes 0007, which matches the
     * four-digit check in parseBeacon.
     */
    fun newPin(): String = Random.nextInt(0, 10000).toString().padStart(4, '0')

    /**
     * Starts two tasks on one cached pool, the upload server and the beacon sender, and returns a
     * session whose stop action ends both. The same pin is put in the beacon and demanded from
     * every upload.
     */
    fun startReceiver(
        context: Context,
        pin: String = newPin(),
        onStatus: (String) -> Unit = {},
        onItem: (LanMeta, File, File?) -> Unit,
    ): LanReceiveSession {
        val app = context.applicationContext
        val name = deviceName(app)
        val ip = localIpv4()
        val running = AtomicBoolean(true)
        val exec = Executors.newCachedThreadPool()
        // Assigned by the worker tasks once their sockets exist and read by the stop lambda, which
        // closes them with null-safe calls.
        var server: ServerSocket? = null
        var udp: DatagramSocket? = null
        val mainHandler = Handler(Looper.getMainLooper())

        // Worker threads post here, so onStatus always runs on the main thread.
        fun status(msg: String) {
            mainHandler.post { onStatus(msg) }
        }

        exec.execute {
            try {
                val socket = ServerSocket()
                socket.reuseAddress = true
                socket.bind(InetSocketAddress(HTTP_PORT))
                // The one-second timeout makes accept throw regularly, and the catch just loops,
                // so the loop rechecks running at least once a second.
                socket.soTimeout = 1000
                server = socket
                status("等待另一台发送…")
                while (running.get()) {
                    val client = try { socket.accept() } catch (_: Exception) { continue }
                    // Each connection gets its own pool task, so several uploads can be received
                    // at once; the client socket is closed whatever the outcome.
                    exec.execute {
                        try {
                            if (handleUpload(app, client, pin, onItem)) status("已收到，可继续发")
                        } catch (e: Exception) {
                            status(e.message?.take(40) ?: "接收失败")
                        } finally {
                            runCatching { client.close() }
                        }
                    }
                }
            } catch (e: Exception) {
                // Reached mainly when creating or binding the server socket fails; it is reported
                // only if the session has not been stopped.
                if (running.get()) status("无法接收：${e.message.orEmpty()}")
            }
        }

        // Beacon format: MAGIC|pin|port|name
        exec.execute {
            val socket = DatagramSocket()
            socket.broadcast = true
            udp = socket
            val payload = "$MAGIC|$pin|$HTTP_PORT|$name".toByteArray(StandardCharsets.UTF_8)
            // Targets are worked out once, from the address found when the session started.
            val targets = broadcastTargets(ip)
            while (running.get()) {
                for (target in targets) {
                    runCatching {
                        socket.send(DatagramPacket(payload, payload.size, InetAddress.getByName(target), DISCOVER_PORT))
                    }
                }
                // Beacons repeat every 800 ms; a send failure for one target is ignored, so the
                // other targets still get theirs.
                try { Thread.sleep(800) } catch (_: Exception) {}
            }
        }

        // The stop action clears running first so both loops exit, closes both sockets, then
        // interrupts the pool's threads.
        return LanReceiveSession(pin, name, ip, HTTP_PORT) {
            running.set(false)
            runCatching { server?.close() }
            runCatching { udp?.close() }
            exec.shutdownNow()
        }
    }

    /**
     * Runs one daemon thread bound to DISCOVER_PORT and passes every valid beacon to onPeer on
     * that thread, once per packet, so the same sender is reported again every 800 ms. The
     * returned function stops the loop, and the socket closes once the receive timeout lets the
     * loop see that running is false.
     */
    fun listenPeers(onPeer: (LanPeer) -> Unit): () -> Unit {
        val running = AtomicBoolean(true)
        val thread = Thread {
            var socket: DatagramSocket? = null
            try {
                // Created unbound so that reuseAddress can be set before bind takes effect.
                val bound = DatagramSocket(null).apply {
                    reuseAddress = true
                    bind(InetSocketAddress(DISCOVER_PORT))
                    soTimeout = 1000
                }
                socket = bound
                // The buffer is reused for every packet because the text is copied out at once;
                // longer packets are cut to 512 bytes.
                val buf = ByteArray(512)
                while (running.get()) {
                    val packet = DatagramPacket(buf, buf.size)
                    try { bound.receive(packet) } catch (_: Exception) { continue }
                    val text = String(packet.data, 0, packet.length, StandardCharsets.UTF_8)
                    parseBeacon(text, packet.address.hostAddress)?.let(onPeer)
                }
            } catch (_: Exception) {
            } finally {
                runCatching { socket?.close() }
            }
        }.apply { isDaemon = true; start() }
        return {
            running.set(false)
            thread.interrupt()
        }
    }

    fun send(peer: LanPeer, media: LocalMedia, file: File, cover: File?): Boolean {
        val ext = file.extension.ifBlank { "bin" }.lowercase(Locale.US).take(8)
        // Covers of 32 bytes or less are dropped and coverLen stays 0, so the receiver treats the
        // whole body as media. Example: a 40-byte cover with a 1,000-byte file gives total 1,040
        // and Cover-Length 40.
        val coverFile = cover?.takeIf { it.isFile && it.length() > 32L }
        val coverLen = coverFile?.length() ?: 0L
        val total = file.length() + coverLen
        val url = URL("http://${peer.ip}:${peer.port}/upload")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 8000
            // A five-minute read timeout, the same value the receiver sets on its socket.
            readTimeout = 300_000
            // A fixed length lets the body stream without being buffered in memory, and it becomes
            // the Content-Length that the receiver relies on.
            setFixedLengthStreamingMode(total)
            setRequestProperty("Content-Type", "application/octet-stream")
            setRequestProperty("X-TorriVio-Pin", peer.pin)
            // Title and artist are URL-encoded so header values stay ASCII; the receiver reverses
            // this with dec.
            setRequestProperty("X-TorriVio-Title", enc(media.title))
            setRequestProperty("X-TorriVio-Type", media.type.name)
            setRequestProperty("X-TorriVio-Artist", enc(media.artist))
            setRequestProperty("X-TorriVio-Duration", media.durationMs.toString())
            setRequestProperty("X-TorriVio-Ext", ext)
            setRequestProperty("X-TorriVio-Cover-Length", coverLen.toString())
        }
        return try {
            // Body is the cover bytes (if any) followed by the media bytes.
            conn.outputStream.use { out ->
                coverFile?.let { f -> f.inputStream().use { it.copyTo(out, 65_536) } }
                file.inputStream().use { it.copyTo(out, 65_536) }
                out.flush()
            }
            // Only a 2xx status counts as sent; any exception, including a connect or read
            // timeout, gives false.
            val code = conn.responseCode
            conn.disconnect()
            code in 200..299
        } catch (_: Exception) {
            runCatching { conn.disconnect() }
            false
        }
    }

    /**
     * Only a file: URI that names a non-empty regular file can be sent; any other scheme gives
     * null.
     */
    fun localFile(media: LocalMedia): File? {
        if (media.uri.scheme != "file") return null
        return File(media.uri.path ?: return null).takeIf { it.isFile && it.length() > 0L }
    }

    /**
     * Checks three places in order: the generated thumbnail in the cache, the older cover in files
     * storage, then the media's own coverUri if it is a file: URI. Each must exceed 32 bytes, the
     * same threshold send uses.
     */
    fun coverFile(context: Context, media: LocalMedia): File? {
        val gen = File(File(context.cacheDir, AppSpace.thumbsDir), "${media.id}.jpg")
        if (gen.isFile && gen.length() > 32L) return gen
        val old = File(File(context.filesDir, AppSpace.thumbsDir), "${media.id}-cover.jpg")
        if (old.isFile && old.length() > 32L) return old
        val uri = media.coverUri ?: return null
        if (uri.scheme != "file") return null
        val f = File(uri.path ?: return null)
        return f.takeIf { it.isFile && it.length() > 32L }
    }

    private fun parseBeacon(text: String, senderIp: String?): LanPeer? {
        if (senderIp.isNullOrBlank()) return null
        val p = text.trim().split('|')
        if (p.size < 4 || p[0] != MAGIC) return null
        val pin = p[1]
        val port = p[2].toIntOrNull() ?: return null
        val name = p[3].ifBlank { "私影" }
        if (pin.length != 4 || !pin.all { it.isDigit() }) return null
        if (port !in 1..65535) return null
        return LanPeer(name, senderIp, port, pin)
    }

    private fun broadcastTargets(ip: String?): List<String> {
        // 设置 torrivio.lan.broadcast（逗号分隔的地址）时只发给这些地址，代替下面的广播地址。
        System.getProperty("torrivio.lan.broadcast")?.let { v -> return v.split(',').map { it.trim() }.filter { it.isNotEmpty() } }
        val set = linkedSetOf("255.255.255.255")
        if (ip != null) {
            val parts = ip.split('.')
            if (parts.size == 4) set += "${parts[0]}.${parts[1]}.${parts[2]}.255"
        }
        return set.toList()
    }

    /**
     * Returns true only after writing a 200. The temporary files are deleted in finally as soon as
     * onItem returns, so onItem must copy or move what it needs before returning. A body that is
     * cut short throws from copyExact, and the caller reports it.
     */
    private fun handleUpload(
        context: Context,
        socket: Socket,
        pin: String,
        onItem: (LanMeta, File, File?) -> Unit,
    ): Boolean {
        // Five-minute read timeout, so a stalled sender eventually fails instead of holding this
        // thread.
        socket.soTimeout = 300_000
        val input = BufferedInputStream(socket.getInputStream())
        val headers = readHeaders(input)
        // A missing PIN header compares as empty, which never equals the four-digit PIN.
        if ((headers["x-torrivio-pin"] ?: "") != pin) {
            writeHttp(socket.getOutputStream(), 403, "PIN")
            return false
        }
        // A missing or unparsable Content-Length counts as 0 and is rejected just below.
        val len = headers["content-length"]?.toLongOrNull() ?: 0L
        if (len <= 0L) {
            writeHttp(socket.getOutputStream(), 400, "empty")
            return false
        }
        // An unknown or missing type falls back to VIDEO.
        val type = runCatching { MediaType.valueOf(headers["x-torrivio-type"] ?: "") }.getOrDefault(MediaType.VIDEO)
        // Every non-alphanumeric is stripped, so the extension cannot add dots or separators to
        // the file name, e.g. ../mp4 becomes mp4.
        val ext = (headers["x-torrivio-ext"] ?: "").replace(Regex("[^A-Za-z0-9]"), "").take(8).ifBlank { "bin" }
        val coverLen = headers["x-torrivio-cover-length"]?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
        // Cover-Length must be smaller than the body so at least one media byte remains, e.g. len
        // 1,040 with cover 40 leaves 1,000 media bytes.
        if (coverLen >= len) { writeHttp(socket.getOutputStream(), 400, "cover"); return false }
        val dir = File(context.cacheDir, "lan-in").apply { mkdirs() }
        // nanoTime in the names keeps the files of concurrent uploads apart.
        val coverFile = if (coverLen > 0L) File(dir, "cover-${System.nanoTime()}.jpg") else null
        val mediaFile = File(dir, "body-${System.nanoTime()}.$ext")
        try {
            if (coverFile != null) {
                FileOutputStream(coverFile).use { copyExact(input, it, coverLen) }
            }
            FileOutputStream(mediaFile).use { copyExact(input, it, len - coverLen) }
            if (mediaFile.length() <= 0L) {
                writeHttp(socket.getOutputStream(), 400, "file")
                return false
            }
            val title = dec(headers["x-torrivio-title"]).ifBlank { "未命名" }
            val artist = dec(headers["x-torrivio-artist"]).orEmpty()
            val duration = headers["x-torrivio-duration"]?.toLongOrNull() ?: 0L
            onItem(LanMeta(title, type, artist, duration, ext, coverLen, len - coverLen), mediaFile, coverFile)
            writeHttp(socket.getOutputStream(), 200, "OK")
            return true
        } finally {
            mediaFile.delete()
            coverFile?.delete()
        }
    }

    // Reads bytes up to and including the blank line ending the HTTP headers.
    private fun readHeaders(input: BufferedInputStream): Map<String, String> {
        val buf = ByteArrayOutputStream()
        // Headers are capped at 16 KB. Reading one byte at a time leaves every body byte in the
        // stream for copyExact, and the loop stops early at end of stream.
        while (buf.size() < 16 * 1024) {
            val b = input.read()
            if (b < 0) break
            buf.write(b)
            val a = buf.toByteArray()
            if (a.size >= 4) {
                val n = a.size
                if (a[n - 4] == '\r'.code.toByte() && a[n - 3] == '\n'.code.toByte() &&
                    a[n - 2] == '\r'.code.toByte() && a[n - 1] == '\n'.code.toByte()) break
            }
        }
        // ISO-8859-1 maps each byte to one char, so decoding never fails. The request line has no
        // colon and is skipped, names are lowercased for lookup, and a repeated header keeps its
        // last value.
        val text = buf.toString(StandardCharsets.ISO_8859_1.name())
        val map = HashMap<String, String>()
        for (line in text.split("\r\n")) {
            val colon = line.indexOf(':')
            if (colon <= 0) continue
            val k = line.substring(0, colon).trim().lowercase(Locale.US)
            val v = line.substring(colon + 1).trim()
            map[k] = v
        }
        return map
    }

    private fun copyExact(input: InputStream, out: OutputStream, count: Long) {
        val buf = ByteArray(65_536)
        var left = count
        while (left > 0L) {
            // Each read asks for no more than is still owed, so the cover copy never consumes the
            // media bytes that follow it.
            val n = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
            if (n <= 0) break
            out.write(buf, 0, n)
            left -= n
        }
        out.flush()
        // A body cut short is no item: the caller's catch reports it and nothing is added.
        if (left > 0L) throw IOException("接收中断")
    }

    /**
     * Writes a minimal response with Connection: close; the caller closes the socket afterwards.
     * Codes other than 200, 400 and 403 get the reason Error.
     */
    private fun writeHttp(out: OutputStream, code: Int, body: String) {
        val bytes = body.toByteArray(StandardCharsets.UTF_8)
        val reason = when (code) {
            200 -> "OK"
            400 -> "Bad Request"
            403 -> "Forbidden"
            else -> "Error"
        }
        out.write(
            "HTTP/1.1 $code $reason\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n"
                .toByteArray(StandardCharsets.US_ASCII)
        )
        out.write(bytes)
        out.flush()
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
    /**
     * Null becomes empty, and the raw text is kept if decoding throws, e.g. on a stray percent
     * sign.
     */
    private fun dec(s: String?): String = runCatching { URLDecoder.decode(s.orEmpty(), "UTF-8") }.getOrElse { s.orEmpty() }

    /**
     * Returns the lock already acquired, or null if getting the service or acquiring throws; the
     * caller must release it.
     */
    fun wifiLock(context: Context): WifiManager.WifiLock? = try {
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "torrivio-lan").apply { acquire() }
    } catch (_: Exception) {
        null
    }

    fun multicastLock(context: Context): WifiManager.MulticastLock? = try {
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wm.createMulticastLock("torrivio-lan").apply {
            // Not reference-counted, so one release frees it however many times acquire has run.
            setReferenceCounted(false)
            acquire()
        }
    } catch (_: Exception) {
        null
    }
}
