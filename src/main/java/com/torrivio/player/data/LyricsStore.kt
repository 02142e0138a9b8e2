/*
 * Finds, cleans and stores timed or plain lyric lines for a media item. load tries a local .lrc
 * file and then lyrics embedded in the audio's ID3 tag. searchOnline queries LRCLIB URLs from most
 * to least specific and then lyrics.ovh. Each raw text goes through toLines, which parses LRC
 * stamps with parseLrc and filters every line through sanitizeLine; a source is accepted only when
 * usable approves the result, otherwise the next source is tried. save writes lines as an .lrc
 * file that findLrcFile later finds, and lineAt picks the line for a playback position.
 */
package com.torrivio.player.data

import android.content.Context
import android.icu.text.Transliterator
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import org.json.JSONArray
import org.json.JSONObject

object LyricsStore {
    /**
     * Matches a line stamp such as [01:23.45], with one or two minute digits, two second digits
     * and an optional one-to-three digit fraction after a dot or colon; the three groups feed
     * parseStamp.
     */
    private val lineTimeTag = Regex("""\[(\d{1,2}):(\d{2})(?:[.:](\d{1,3}))?]""")
    /**
     * Matches inline word stamps such as <01:23.45>; they are stripped from text, and parseLrc
     * uses the first one as the time of a line that has no line stamp.
     */
    private val wordTimeTag = Regex("""<\d{1,2}:\d{2}(?:[.:]\d{1,3})?>""")

    /**
     * Resolved once on first use from two transform IDs; if neither is available it stays null and
     * toSimplified returns text unchanged.
     */
    private val simplifier: Transliterator? by lazy {
        try {
            Transliterator.getInstance("Traditional-Simplified")
        } catch (_: Throwable) {
            try {
                Transliterator.getInstance("Hant-Hans")
            } catch (_: Throwable) {
                null
            }
        }
    }

    /**
     * Rejects a whole payload that is blank, the literal word null, undefined or none, or text
     * where replacement characters (U+FFFD) are at least a quarter of the length, e.g. 3 of 12
     * characters.
     */
    private fun isJunkText(raw: String): Boolean {
        val text = raw.trim()
        if (text.isEmpty()) return true
        if (text.equals("null", ignoreCase = true) ||
            text.equals("undefined", ignoreCase = true) ||
            text.equals("none", ignoreCase = true)
        ) return true
        val bad = text.count { it == '\uFFFD' }
        if (bad * 4 >= text.length && text.contains('\uFFFD')) return true
        return false
    }

    /**
     * Returns null when nothing worth showing is left after NUL characters and all time tags are
     * removed and whitespace runs collapse to one space; surviving text goes through toSimplified.
     */
    private fun sanitizeLine(text: String): String? {
        var t = text.replace("\u0000", "")
        t = wordTimeTag.replace(t, "")
        t = lineTimeTag.replace(t, "")
        t = t.replace(Regex("""\s+"""), " ").trim()
        if (t.isEmpty()) return null
        if (t.equals("null", ignoreCase = true) ||
            t.equals("undefined", ignoreCase = true) ||
            t.equals("none", ignoreCase = true) ||
            t.contains('\uFFFD')
        ) {
            return null
        }
        // A line such as '?? : ??' has no readable character left, so it is dropped; both ASCII
        // and full-width colons count.
        if (t.all { it == '?' || it.isWhitespace() || it == ':' || it == '：' }) return null
        return toSimplified(t).takeIf { it.isNotEmpty() }
    }

    private fun toSimplified(text: String): String {
        // The transform runs only if some character is in the CJK ideograph ranges (including
        // Extension A and the compatibility block); a transform failure also returns the input.
        if (text.none { it.code in 0x3400..0x9FFF || it.code in 0xF900..0xFAFF }) return text
        return try {
            simplifier?.transliterate(text) ?: text
        } catch (_: Exception) {
            text
        }
    }

    /**
     * Keeps each line's time and re-sanitizes its text, dropping lines that clean to null; this
     * also covers the untimed fallback lines from toLines.
     */
    private fun cleanLines(lines: List<LyricLine>): List<LyricLine> =
        lines.mapNotNull { l ->
            sanitizeLine(l.text)?.let { LyricLine(l.timeMs, it) }
        }

    /**
     * Needs at least two lines that survive sanitizeLine, or a list of exactly one valid line;
     * e.g. three lines with one valid are rejected, so the caller moves to the next source.
     */
    private fun usable(lines: List<LyricLine>): Boolean {
        if (lines.isEmpty()) return false
        val valid = lines.count { sanitizeLine(it.text) != null }
        return valid >= 2 || (valid == 1 && lines.size == 1)
    }

    private fun toLines(raw: String): List<LyricLine> {
        if (raw.isBlank() || isJunkText(raw)) return emptyList()
        val parsed = parseLrc(raw)
        // When parseLrc finds no stamped line, the raw text is taken as plain lyrics with every
        // line at time 0, so lineAt shows only the first one.
        return cleanLines(parsed.ifEmpty { raw.lineSequence().map { LyricLine(0L, it.trim()) }.toList() })
    }

    /**
     * Returns the first usable result from a matching .lrc file, then embedded ID3 lyrics; an
     * empty list means neither source gave usable lines.
     */
    fun load(context: Context, media: LocalMedia): List<LyricLine> {
        findLrcFile(context, media)?.let { file ->
            val lines = toLines(readText(file))
            if (usable(lines)) return lines
        }
        embeddedLyrics(context, media.uri)?.let { emb ->
            val lines = toLines(emb)
            if (usable(lines)) return lines
        }
        return emptyList()
    }

    /**
     * For timed lyrics returns the last line at or before the position, relying on the time order
     * parseLrc produces; e.g. lines at 0, 5000 and 9000 with position 7000 give the 5000 line.
     * Untimed lyrics always show their first line.
     */
    fun lineAt(lines: List<LyricLine>, positionMs: Long): String {
        if (lines.isEmpty()) return ""
        if (lines.any { it.timeMs > 0L }) {
            return lines.lastOrNull { it.timeMs <= positionMs }?.text.orEmpty()
        }
        return lines.first().text
    }

    /** 多源在线搜索 */
    fun searchOnline(title: String, artist: String, durationMs: Long): List<LyricLine> {
        // A title like 'Artist - Song' gives a guessed artist and track; with no separator the
        // whole title is the track and the guessed artist is empty.
        val parsedGuess = splitArtistTitle(title)
        val track = cleanName(parsedGuess.second.ifBlank { title })
        if (track.isBlank() || track.length < 2) return emptyList()
        // A blank artist or the fixed placeholder artist string falls back to the artist guessed
        // from the title.
        val artRaw = artist.trim().ifBlank { null }?.takeIf { it != "未知歌手" }
        val art = cleanName(artRaw ?: parsedGuess.first)
        // Duration counts only when it is between 20 seconds and one hour, e.g. 215400 ms gives
        // 215; otherwise 0 disables the duration request and duration scoring.
        val durSec = (durationMs / 1000L).toInt().takeIf { it in 20..3600 } ?: 0

        // Insertion order keeps URLs going from most to least specific, and a duplicate URL is
        // requested only once.
        val urls = LinkedHashSet<String>()
        if (art.isNotBlank() && durSec > 0) {
            urls += "https://lrclib.net/api/get?track_name=${enc(track)}&artist_name=${enc(art)}&duration=$durSec"
        }
        if (art.isNotBlank()) {
            urls += "https://lrclib.net/api/search?track_name=${enc(track)}&artist_name=${enc(art)}"
            urls += "https://lrclib.net/api/search?q=${enc("$art $track")}"
        }
        urls += "https://lrclib.net/api/search?track_name=${enc(track)}"
        urls += "https://lrclib.net/api/search?q=${enc(track)}"
        // The cleaned full title is also searched when it differs from the extracted track, in
        // case the artist/title split guessed wrong.
        val full = cleanName(title)
        if (full.isNotBlank() && full != track) {
            urls += "https://lrclib.net/api/search?q=${enc(full)}"
        }

        // A failed request or an unusable result moves on to the next URL; the first usable lyrics
        // are returned.
        for (url in urls) {
            val json = httpGet(url) ?: continue
            val raw = pickBestLyrics(json, track, art, durSec) ?: continue
            val lines = toLines(raw)
            if (usable(lines)) return lines
        }

        // lyrics.ovh is tried last and only with a known artist; its lyrics field goes through
        // toLines, where untagged text becomes untimed lines.
        if (art.isNotBlank()) {
            httpGet("https://api.lyrics.ovh/v1/${enc(art)}/${enc(track)}")?.let { json ->
                val lyr = runCatching { JSONObject(json).optString("lyrics") }.getOrDefault("")
                val lines = toLines(lyr)
                if (usable(lines)) return lines
            }
        }
        return emptyList()
    }

    /**
     * Splits at the first separator, in list order, that leaves non-blank text on both sides. A
     * bare underscore is tried last, so 'my_song' gives artist 'my' and track 'song'.
     */
    private fun splitArtistTitle(raw: String): Pair<String, String> {
        val s = raw.trim()
        val seps = listOf(" - ", " – ", " — ", " _ ", "_")
        for (sep in seps) {
            val idx = s.indexOf(sep)
            if (idx > 0 && idx < s.length - sep.length) {
                val a = s.substring(0, idx).trim()
                val t = s.substring(idx + sep.length).trim()
                if (a.isNotBlank() && t.isNotBlank()) return a to t
            }
        }
        return "" to s
    }

    /**
     * Removes an audio extension, a leading track number, bracketed tags holding words such as
     * official, live or remix, and loose noise words; e.g. '03. Song (Official Audio).mp3' becomes
     * 'Song'.
     */
    private fun cleanName(s: String): String {
        var t = s.trim()
        t = t.replace(Regex("""(?i)\.(mp3|flac|wav|m4a|aac|ogg|wma|m4b)$"""), "")
        t = t.replace(Regex("""^\s*\d{1,3}\s*[.\-_)]\s*"""), "")
        t = t.replace(
            Regex("""(?i)\s*[\[\(]([^\]\)]*(official|audio|lyric|mv|hq|hd|flac|320|live|remix|version)[^\]\)]*)[\]\)]"""),
            " ",
        )
        t = t.replace(Regex("""(?i)\b(official\s*(audio|video)?|lyrics?|hq|320k(bps)?|flac)\b"""), " ")
        t = t.replace(Regex("\\s+"), " ").trim()
        return t
    }

    /**
     * A single JSON object yields its synced lyrics, or its plain lyrics if synced is blank,
     * without scoring. An array is scored entry by entry and the highest score wins, with ties
     * keeping the earlier entry. Text that is neither gives null.
     */
    private fun pickBestLyrics(raw: String, track: String, artist: String, durSec: Int): String? {
        val text = raw.trim()
        if (text.startsWith("{")) {
            val o = JSONObject(text)
            val synced = o.optString("syncedLyrics")
            return synced.ifBlank { o.optString("plainLyrics") }.takeIf { it.isNotBlank() }
        }
        if (!text.startsWith("[")) return null
        val arr = JSONArray(text)
        var best: String? = null
        var bestScore = Int.MIN_VALUE
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val synced = o.optString("syncedLyrics")
            val lrc = synced.ifBlank { o.optString("plainLyrics") }
            if (lrc.isBlank() || isJunkText(lrc)) continue
            // Title match adds 80, artist match 50, and synced text 25; e.g. a matching title with
            // durations 215 and 219 and synced text scores 80 + 60 + 25 = 165.
            var score = 0
            val t = o.optString("trackName")
            val a = o.optString("artistName")
            val d = o.optInt("duration", 0)
            if (similar(t, track)) score += 80
            if (artist.isNotBlank() && similar(a, artist)) score += 50
            if (durSec > 0 && d > 0) {
                val diff = kotlin.math.abs(d - durSec)
                score += when {
                    diff <= 2 -> 100
                    diff <= 5 -> 60
                    diff <= 12 -> 20
                    else -> -40
                }
            }
            if (synced.isNotBlank()) score += 25
            if (score > bestScore) {
                bestScore = score
                best = lrc
            }
        }
        // A best score of 40 or more is accepted; lower scores pass only for a one-entry array
        // scoring at least 0, e.g. a lone entry with no name match, plain text and a 20-second gap
        // scores -40 and is rejected.
        return when {
            bestScore >= 40 -> best
            best != null && bestScore >= 0 && arr.length() == 1 -> best
            else -> null
        }
    }

    /**
     * Matches when the normalised strings are equal or one contains the other, so 'Song' matches
     * 'Song (Live)'; a string that is empty after norm never matches.
     */
    private fun similar(a: String, b: String): Boolean {
        val x = norm(a)
        val y = norm(b)
        if (x.isEmpty() || y.isEmpty()) return false
        return x == y || x.contains(y) || y.contains(x)
    }

    private fun norm(s: String): String =
        s.lowercase().replace(Regex("""[\p{Punct}\s]+"""), "")

    /**
     * Writes UTF-8 text to the id-named .lrc in the app's media directory, which findLrcFile
     * checks before the title-named file; an empty list writes nothing and write failures are
     * ignored.
     */
    fun save(context: Context, media: LocalMedia, lines: List<LyricLine>) {
        if (lines.isEmpty()) return
        val dir = File(context.filesDir, AppSpace.mediaDir).apply { if (!exists()) mkdirs() }
        val file = File(dir, "${media.id}.lrc")
        // In timed lyrics a line at 0 keeps its tag too; parseLrc skips untagged lines there.
        val timed = lines.any { it.timeMs > 0L }
        val body = buildString {
            lines.forEach { line ->
                if (timed) {
                    // Minutes, seconds and hundredths: 83456 ms gives [01:23.45], which parseStamp
                    // reads back as 83450.
                    val m = line.timeMs / 60000
                    val s = (line.timeMs % 60000) / 1000
                    val c = (line.timeMs % 1000) / 10
                    append(String.format("[%02d:%02d.%02d]%s\n", m, s, c, line.text))
                } else {
                    // Untimed lyrics are written without tags; on reload parseLrc finds no stamps
                    // and toLines keeps them as plain lines.
                    append(line.text).append('\n')
                }
            }
        }
        kotlin.runCatching { file.writeText(body, Charsets.UTF_8) }
    }

    /**
     * Deletes only the id-named file written by save; the delete result is ignored.
     */
    fun clearSaved(context: Context, media: LocalMedia) {
        val dir = File(context.filesDir, AppSpace.mediaDir)
        File(dir, "${media.id}.lrc").delete()
    }

    /**
     * Form encoding turns spaces into '+', and the same encoding is also used for the lyrics.ovh
     * path segments.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Returns the body of a 2xx response; any other status, a blank body or any exception gives
     * null. The connection is disconnected on every path, including the early return.
     */
    private fun httpGet(url: String): String? =
        runCatching {
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 10000
                requestMethod = "GET"
                setRequestProperty("User-Agent", "TorriVio/1.2.35 (lyrics)")
                setRequestProperty("Accept", "application/json")
            }
            try {
                val code = c.responseCode
                if (code !in 200..299) return@runCatching null
                c.inputStream.bufferedReader().use { it.readText() }.takeIf { it.isNotBlank() }
            } finally {
                c.disconnect()
            }
        }.getOrNull()

    private fun findLrcFile(context: Context, media: LocalMedia): File? {
        val candidates = mutableListOf<File>()
        val path = media.uri.path
        if (media.uri.scheme == "file" && !path.isNullOrBlank()) {
            val src = File(path)
            val base = src.nameWithoutExtension
            candidates += File(src.parentFile, "$base.lrc")
            candidates += File(src.parentFile, "$base.LRC")
        }
        val saved = File(context.filesDir, AppSpace.mediaDir)
        candidates += File(saved, "${media.id}.lrc")
        // Characters not allowed in file names become underscores so the title can serve as a file
        // name.
        val safeTitle = media.title.replace(Regex("""[\\/:*?"<>|]"""), "_").trim()
        if (safeTitle.isNotBlank()) candidates += File(saved, "$safeTitle.lrc")
        return candidates.firstOrNull { it.isFile && it.length() > 4 }
    }

    private fun readText(file: File): String {
        return decodeBytes(file.readBytes())
    }

    /**
     * After a UTF-8 byte-order mark the rest is read as UTF-8. Otherwise UTF-8 is kept if it
     * decodes without replacement characters; if not, GBK is tried, with the UTF-8 result as
     * fallback when that charset is unavailable.
     */
    private fun decodeBytes(bytes: ByteArray): String {
        if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) {
            return String(bytes, 3, bytes.size - 3, Charsets.UTF_8)
        }
        val utf8 = String(bytes, Charsets.UTF_8)
        if (!utf8.contains('\uFFFD')) return utf8
        return kotlin.runCatching { String(bytes, Charset.forName("GBK")) }.getOrElse { utf8 }
    }

    /**
     * A line with several stamps, e.g. [00:10.00][01:10.00]Chorus, gives one entry per stamp with
     * the same text. The result is sorted by time, as lineAt needs.
     */
    fun parseLrc(raw: String): List<LyricLine> {
        val result = mutableListOf<LyricLine>()
        raw.lineSequence().forEach { lineRaw ->
            val line = lineRaw.trim()
            if (line.isEmpty()) return@forEach
            val matches = lineTimeTag.findAll(line).toList()
            // Sanitizing strips the tags, so a stamp-only line such as [00:05.00] becomes null and
            // adds nothing.
            val text = sanitizeLine(line) ?: return@forEach
            if (matches.isNotEmpty()) {
                matches.forEach { m ->
                    result.add(LyricLine(parseStamp(m.groupValues[1], m.groupValues[2], m.groupValues[3]) ?: return@forEach, text))
                }
            } else {
                // Lines without any time tag are skipped
                val word = wordTimeTag.find(line) ?: return@forEach
                val t = Regex("""(\d{1,2}):(\d{2})(?:[.:](\d{1,3}))?""").find(word.value)?.let { p ->
                    parseStamp(p.groupValues[1], p.groupValues[2], p.groupValues[3])
                }
                result.add(LyricLine(t ?: 0L, text))
            }
        }
        return result.sortedBy { it.timeMs }
    }

    /**
     * One or two fraction digits are hundredths and three are milliseconds: '5' gives 500, '45'
     * gives 450 and '456' gives 456.
     */
    private fun parseStamp(minRaw: String, secRaw: String, fracRaw: String): Long? {
        val minute = minRaw.toIntOrNull() ?: return null
        val second = secRaw.toIntOrNull() ?: return null
        val millis = if (fracRaw.isBlank()) {
            0
        } else if (fracRaw.length <= 2) {
            (fracRaw.padEnd(2, '0').toIntOrNull() ?: 0) * 10
        } else {
            fracRaw.take(3).padEnd(3, '0').toIntOrNull() ?: 0
        }
        return minute * 60_000L + second * 1000L + millis
    }

    private fun embeddedLyrics(context: Context, uri: Uri): String? {
        return runCatching {
            val path = uri.path
            val fileSize = if (uri.scheme == "file" && !path.isNullOrBlank()) File(path).length() else 0L
            if (fileSize > 40L * 1024 * 1024) return null
            val head = openBytes(context, uri, 512 * 1024) ?: return null
            extractUslt(head)
        }.getOrNull()
    }

    /**
     * Reads the whole stream and then keeps only its first max bytes.
     */
    private fun openBytes(context: Context, uri: Uri, max: Int): ByteArray? {
        val file = uri.path
        val input = if (uri.scheme == "file" && !file.isNullOrBlank()) {
            FileInputStream(File(file))
        } else {
            context.contentResolver.openInputStream(uri)
        } ?: return null
        return input.use { s ->
            val bytes = s.readBytes()
            if (bytes.size > max) bytes.copyOf(max) else bytes
        }
    }

    /**
     * Walks ID3v2 frames from byte 10 to the tag end given by the synchsafe size at offset 6; each
     * frame has a 4-byte id, a 4-byte size and 2 flag bytes. A USLT frame is returned at once. A
     * TXXX frame counts only if its text contains 'lyric' in any case or the other checked word.
     * Without an ID3 header, or when no lyrics frame is found, the result comes from scanPlain.
     */
    private fun extractUslt(data: ByteArray): String? {
        if (data.size < 10 || String(data, 0, 3, Charsets.ISO_8859_1) != "ID3") {
            return scanPlain(data)
        }
        val tagSize = synchsafe(data, 6)
        // The end is capped at the buffer, which never holds more than the bytes openBytes kept.
        val end = minOf(10 + tagSize, data.size)
        var pos = 10
        while (pos + 10 < end) {
            val id = String(data, pos, 4, Charsets.ISO_8859_1)
            // A frame id not starting with A–Z means padding or unknown data, and the walk ends.
            if (id[0] in 'A'..'Z') {
                var size32 = ((data[pos + 4].toInt() and 0xFF) shl 24) or
                    ((data[pos + 5].toInt() and 0xFF) shl 16) or
                    ((data[pos + 6].toInt() and 0xFF) shl 8) or
                    (data[pos + 7].toInt() and 0xFF)
                // ID3v2.4 (major version byte 3) stores frame sizes synchsafe
                if (data[3].toInt() == 4) size32 = synchsafe(data, pos + 4)
                // A frame is used only if it lies wholly inside the buffer; otherwise the walk
                // stops.
                if (size32 > 0 && pos + 10 + size32 <= data.size) {
                    val payload = pos + 10
                    if (id == "USLT" || id == "TXXX") {
                        val text = decodeFrame(data, payload, size32, id == "USLT")
                        if (text != null) {
                            if (id == "USLT") return text
                            if (text.contains("lyric", true) || text.contains("歌词")) {
                                // TXXX text comes back as 'descriptor\nvalue', so the part after
                                // the first newline is kept, or the whole text if that part is
                                // blank.
                                return text.substringAfter('\n').ifBlank { text }
                            }
                        }
                    }
                    pos = payload + size32
                    continue
                }
            }
            break
        }
        return scanPlain(data)
    }

    /**
     * Joins the low 7 bits of four bytes into a 28-bit value; e.g. bytes 00 00 02 01 give 2 × 128
     * + 1 = 257.
     */
    private fun synchsafe(data: ByteArray, at: Int): Int =
        (data[at].toInt() and 0x7F shl 21) or
            (data[at + 1].toInt() and 0x7F shl 14) or
            (data[at + 2].toInt() and 0x7F shl 7) or
            (data[at + 3].toInt() and 0x7F)

    /** USLT has a 3-byte language before its descriptor; TXXX has none and keeps its
     *  descriptor, returned as "descriptor\nvalue". */
    private fun decodeFrame(data: ByteArray, start: Int, size: Int, hasLanguage: Boolean): String? {
        if (size < 5) return null
        // The ID3v2 encoding byte: 0 is Latin-1, 1 is UTF-16 with BOM, 2 is UTF-16BE and 3 is
        // UTF-8.
        val enc = data[start].toInt() and 0xFF
        var i = start + 1
        val end = (start + size).coerceAtMost(data.size)
        if (hasLanguage && i + 3 <= end) i += 3
        val descStart = i
        // Encodings 0 and 3 end the descriptor with one zero byte; the others, UTF-16, end it with
        // two, on a character boundary.
        when (enc) {
            0, 3 -> {
                while (i < end && data[i] != 0x00.toByte()) i++
                i += 1
            }
            else -> {
                while (i + 1 < end && !(data[i] == 0x00.toByte() && data[i + 1] == 0x00.toByte())) i += 2
                i += 2
            }
        }
        // If no byte is left after the descriptor terminator, the frame has no value.
        if (i >= end) return null
        val decode = { bytes: ByteArray ->
            when (enc) {
                // Both UTF-16 cases use Java's UTF_16 decoder, which follows a BOM when present
                // and otherwise reads big-endian.
                1, 2 -> String(bytes, Charsets.UTF_16)
                0 -> kotlin.runCatching { String(bytes, Charset.forName("ISO-8859-1")) }.getOrElse { String(bytes, Charsets.UTF_8) }
                else -> String(bytes, Charsets.UTF_8)
            }.replace("\u0000", "").trim()
        }
        val value = decode(data.copyOfRange(i, end))
        val text = if (hasLanguage) value else decode(data.copyOfRange(descStart, i)) + "\n" + value
        // Text of two characters or fewer counts as no lyrics.
        return text.takeIf { it.length > 2 }
    }

    // Non-ID3 data yields no lyrics
    private fun scanPlain(data: ByteArray): String? {
        val s = String(data, Charsets.ISO_8859_1)
        s.indexOf("USLT")
        return null
    }
}
