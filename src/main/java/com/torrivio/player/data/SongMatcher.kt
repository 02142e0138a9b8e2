/*
 * Identifies a song from a raw title, uploader or channel name and optional duration by querying
 * iTunes (cn then us store), Deezer and LRCLIB. hints cleans the inputs first and match uses them
 * to build queries. Each hit goes through better and score, which combine title and artist
 * similarity, cover presence and durationScore, and the best hit is kept. Low scores trigger an
 * LRCLIB fallback whose hit gets an iTunes cover. searchHits separately lists playable preview
 * tracks, and httpGet turns every network or HTTP failure into null so callers just see no
 * results.
 */
package com.torrivio.player.data

import android.icu.text.Transliterator
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * 多源歌曲匹配（iTunes + Deezer + LRCLIB + 频道名启发）。
 */
object SongMatcher {

    /**
     * Uses the channel name as the artist unless it is blank or looks like a channel. In that case
     * the artist is taken from an "Artist - Title" split of the cleaned title. Example: title "Foo
     * - Bar (Official Video)" with channel "Foo VEVO" gives artist "Foo" and title "Bar".
     */
    fun hints(rawTitle: String, rawArtist: String): Pair<String, String> {
        val channelHint = cleanArtist(rawArtist)
        var t = cleanTitle(rawTitle)
        var artist = channelHint
        val chanIsHint = channelHint.isBlank() || looksLikeChannel(rawArtist)
        if (chanIsHint) {
            val split = splitArtistTitle(t)
            if (split.first.isNotBlank()) {
                artist = cleanArtist(split.first).ifBlank { channelHint }
                t = split.second
            }
        }
        // A split can leave nothing usable, so this falls back to the whole cleaned title rather
        // than an empty one.
        if (t.isBlank()) t = cleanTitle(rawTitle)
        return t to artist
    }

    fun match(title: String, artist: String, durationMs: Long = 0L): SongIdentity? {
        val (t0, artist0) = hints(title, artist)
        val t = t0.trim()
        val singer = artist0.trim()
        // Titles shorter than two characters are rejected before any network call.
        if (t.length < 2) return null

        // The linked set drops duplicate queries and keeps their order, so the most specific
        // "artist title" query runs first and the raw title runs last.
        val queries = linkedSetOf<String>().apply {
            if (singer.isNotBlank()) add("$singer $t")
            add(t)
            // 再试清洗后的原标题及原始标题
            val alt = cleanTitle(title)
            if (alt.isNotBlank() && alt != t) add(alt)
            if (title.isNotBlank() && title != t && title != alt) add(title)
        }

        var best: SongIdentity? = null
        // Sources are tried in a fixed order per query, and the loop stops once a hit reaches 150.
        // For example, a title match (80), artist match (50), cover (8) and duration within 2 s
        // (40) make 178, which skips every later source and query.
        for (q in queries) {
            for (h in itunes(q, "cn", durationMs)) best = better(best, h, t, singer)
            if ((best?.score ?: 0) >= 150) break
            for (h in itunes(q, "us", durationMs)) best = better(best, h, t, singer)
            if ((best?.score ?: 0) >= 150) break
            for (h in deezer(q, durationMs)) best = better(best, h, t, singer)
            if ((best?.score ?: 0) >= 150) break
        }

        // LRCLIB runs only when online stores found nothing scoring 90 or more. Its hits carry no
        // cover, so one is borrowed from the first iTunes result for the LRCLIB artist and title,
        // and finding one adds 10 points.
        if ((best?.score ?: 0) < 90) {
            lrclib(t, singer, durationMs)?.let { hit ->
                if (hit.coverUrl.isNullOrBlank()) {
                    val q = listOf(hit.artist, hit.title).filter { it.isNotBlank() }.joinToString(" ")
                    if (q.isNotBlank()) {
                        val enrichedCover = itunes(q, "cn", durationMs).firstOrNull()?.coverUrl
                            ?: itunes(q, "us", durationMs).firstOrNull()?.coverUrl
                        // better re-scores the LRCLIB hit through score, which adds its own
                        // similarity points on top of the score LRCLIB already computed.
                        best = better(best, hit.copy(
                            coverUrl = enrichedCover,
                            score = hit.score + if (enrichedCover == null) 0 else 10,
                        ), t, singer)
                    } else best = better(best, hit, t, singer)
                } else best = better(best, hit, t, singer)
            }
        }

        val hit = best ?: return null
        // Anything under 50 counts as no match.
        if (hit.score < 50) return null
        // Below 70 the hit's title and artist replace the cleaned input only if the titles are
        // similar; otherwise the cleaned input is kept.
        val trustHit = hit.score >= 70 || similar(hit.title, t)
        return SongIdentity(
            title = if (trustHit && hit.title.isNotBlank()) hit.title else t,
            artist = if (trustHit && hit.artist.isNotBlank()) hit.artist else singer,
            coverUrl = if (hit.score >= 40 || similar(hit.title, t)) hit.coverUrl else null,
            score = hit.score,
        )
    }

    /**
     * Writes the cover only when the URL is HTTP(S), the fetch returns at least 800 bytes and one
     * of the three image header checks passes. It returns false, deleting the file, if writing
     * throws.
     */
    fun downloadCover(url: String, dest: File): Boolean {
        if (!url.startsWith("http")) return false
        val bytes = DouyinParser.getBytes(url, 2 * 1024 * 1024) ?: return false
        if (bytes.size < 800) return false
        val jpeg = bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()
        val png = bytes.size >= 4 && bytes[0] == 0x89.toByte() && bytes[1] == 0x50.toByte()
        val webp = bytes.size >= 12 && bytes[8] == 'W'.code.toByte()
        if (!jpeg && !png && !webp) return false
        return try {
            dest.parentFile?.mkdirs()
            dest.writeBytes(bytes)
            // Reading the length back confirms that the write actually produced a file of the
            // expected minimum size.
            dest.length() >= 800
        } catch (_: Exception) {
            dest.delete()
            false
        }
    }

    /**
     * 在线搜歌：iTunes 和 Deezer 里带试听音频的曲目，同名同歌手的只留一条。
     * 连不上的源按没有结果处理。
     */
    fun searchHits(q: String): List<SongHit> {
        // Keeps only tracks with an http preview URL, so every returned hit can be played
        // directly. Titles are capped at 80 characters and artists at 40, matching the identity
        // lookups.
        val out = mutableListOf<SongHit>()
        httpGet("https://itunes.apple.com/search?term=" + enc(q) + "&entity=song&limit=8&country=cn")?.let { body ->
            val arr = runCatching { JSONObject(body).optJSONArray("results") }.getOrNull() ?: JSONArray()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val track = o.optString("trackName").trim()
                val audio = o.optString("previewUrl")
                if (track.isBlank() || !audio.startsWith("http")) continue
                out.add(SongHit(
                    id = "itunes-" + o.optLong("trackId"),
                    title = track.take(80),
                    artist = o.optString("artistName").trim().take(40),
                    durationMs = o.optLong("trackTimeMillis"),
                    coverUrl = o.optString("artworkUrl100").takeIf { it.startsWith("http") }
                        ?.replace("100x100bb", "600x600bb"),
                    source = "itunes",
                    playUrl = audio,
                ))
            }
        }
        // Deezer reports duration in seconds, hence the multiplication to milliseconds below.
        httpGet("https://api.deezer.com/search?q=" + enc(q) + "&limit=8")?.let { body ->
            val arr = runCatching { JSONObject(body).optJSONArray("data") }.getOrNull() ?: JSONArray()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val track = o.optString("title").trim()
                val audio = o.optString("preview")
                if (track.isBlank() || !audio.startsWith("http")) continue
                out.add(SongHit(
                    id = "deezer-" + o.optLong("id"),
                    title = track.take(80),
                    artist = o.optJSONObject("artist")?.optString("name").orEmpty().trim().take(40),
                    durationMs = o.optLong("duration") * 1000L,
                    coverUrl = o.optJSONObject("album")?.optString("cover_xl")?.takeIf { it.startsWith("http") },
                    source = "deezer",
                    playUrl = audio,
                ))
            }
        }
        // distinctBy keeps the first occurrence, so an iTunes entry wins over a Deezer duplicate
        // with the same normalized title and artist.
        return out.distinctBy { norm(it.title) + "|" + norm(it.artist) }
    }

    /**
     * A candidate replaces the current one only when strictly higher, so on ties the earlier query
     * or source wins.
     */
    private fun better(cur: SongIdentity?, next: SongIdentity, t: String, artist: String): SongIdentity {
        val scored = next.copy(score = score(next, t, artist))
        return if (cur == null || scored.score > cur.score) scored else cur
    }

    /**
     * Adds title points (80 similar, 40 loose), artist points (50, 20, or 8 when no artist was
     * given) and +8 or -5 for the cover to the score already on the hit, which holds the duration
     * or LRCLIB score.
     */
    private fun score(h: SongIdentity, t: String, artist: String): Int {
        var s = when {
            similar(h.title, t) -> 80
            looseContains(h.title, t) -> 40
            else -> 0
        }
        s += when {
            artist.isNotBlank() && similar(h.artist, artist) -> 50
            artist.isNotBlank() && looseContains(h.artist, artist) -> 20
            artist.isBlank() && h.artist.isNotBlank() -> 8
            else -> 0
        }
        s += if (!h.coverUrl.isNullOrBlank()) 8 else -5
        return s + h.score
    }

    // ── iTunes ──
    private fun itunes(q: String, country: String, durationMs: Long): List<SongIdentity> {
        // Each result becomes an identity whose initial score is only the duration agreement;
        // score adds the similarity parts later.
        val url = "https://itunes.apple.com/search?term=" +
            enc(q) + "&entity=song&limit=8&country=$country"
        val body = httpGet(url) ?: return emptyList()
        val arr = runCatching {
            JSONObject(body).optJSONArray("results")
        }.getOrNull() ?: return emptyList()
        val out = mutableListOf<SongIdentity>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Results with a missing kind are still accepted; only an explicit non-song kind is
            // skipped.
            if (o.optString("kind").let { it.isNotBlank() && it != "song" }) continue
            val track = o.optString("trackName").trim()
            if (track.isBlank()) continue
            val cover = o.optString("artworkUrl100").let {
                // Rewrites the 100-pixel artwork URL to request the 600-pixel size.
                if (it.startsWith("http")) it.replace("100x100bb", "600x600bb") else null
            }
            out.add(SongIdentity(
                title = track.take(80),
                artist = o.optString("artistName").trim().take(40),
                coverUrl = cover,
                score = durationScore(o.optLong("trackTimeMillis"), durationMs),
            ))
        }
        return out
    }

    // ── Deezer ──
    private fun deezer(q: String, durationMs: Long): List<SongIdentity> {
        // Same shape as the iTunes lookup, with cover_big as fallback when the album has no
        // cover_xl.
        val url = "https://api.deezer.com/search?q=" + enc(q) + "&limit=8"
        val body = httpGet(url) ?: return emptyList()
        val arr = runCatching {
            JSONObject(body).optJSONArray("data")
        }.getOrNull() ?: return emptyList()
        val out = mutableListOf<SongIdentity>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val track = o.optString("title").trim()
            if (track.isBlank()) continue
            var cover = o.optJSONObject("album")?.optString("cover_xl").orEmpty()
            if (cover.isBlank()) cover = o.optJSONObject("album")?.optString("cover_big").orEmpty()
            val coverUrl = cover.takeIf { it.startsWith("http") }
            out.add(SongIdentity(
                title = track.take(80),
                artist = o.optJSONObject("artist")?.optString("name").orEmpty().trim().take(40),
                coverUrl = coverUrl,
                score = durationScore(o.optLong("duration") * 1000L, durationMs),
            ))
        }
        return out
    }

    // ── LRCLIB ──
    private fun lrclib(t: String, artist: String, durationMs: Long): SongIdentity? {
        // Tries the field search with artist, then the combined query, then title alone, and stops
        // once a candidate reaches 120.
        val urls = linkedSetOf<String>()
        if (artist.isNotBlank()) {
            urls.add("https://lrclib.net/api/search?track_name=${enc(t)}&artist_name=${enc(artist)}")
            urls.add("https://lrclib.net/api/search?q=${enc("$artist $t")}")
        }
        urls.add("https://lrclib.net/api/search?q=${enc(t)}")
        // Durations outside 20 s to 1 h count as unknown, so a 5000 ms input gives 0 and duration
        // is not scored.
        val wantSec = (durationMs / 1000).toInt().takeIf { it in 20..3600 } ?: 0
        var best: SongIdentity? = null
        var bestScore = Int.MIN_VALUE
        for (u in urls) {
            val body = httpGet(u) ?: continue
            val arr = runCatching { JSONArray(body) }.getOrNull() ?: continue
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val track = o.optString("trackName").trim()
                val ar = o.optString("artistName").trim()
                if (track.isBlank()) continue
                var s = when {
                    similar(track, t) -> 80
                    looseContains(track, t) -> 40
                    else -> 0
                }
                if (artist.isNotBlank() && similar(ar, artist)) s += 50
                val d = o.optInt("duration", 0)
                if (wantSec > 0 && d > 0) {
                    val diff = kotlin.math.abs(d - wantSec)
                    s += when {
                        diff <= 2 -> 40
                        diff <= 5 -> 20
                        diff > 12 -> -20
                        else -> 5
                    }
                }
                if (s > bestScore) {
                    bestScore = s
                    best = SongIdentity(
                        title = track.take(80),
                        artist = ar.take(40),
                        coverUrl = null,
                        score = s,
                    )
                }
            }
            if (bestScore >= 120) break
        }
        // A best candidate under 70 is discarded, so the caller receives null.
        return best?.takeIf { bestScore >= 70 }
    }

    /**
     * Returns 0 when either duration is unknown. For example, 214000 ms against 217500 ms differs
     * by 3500 and scores 20.
     */
    private fun durationScore(hitMs: Long, wantMs: Long): Int {
        if (hitMs <= 0L || wantMs <= 0L) return 0
        val diff = kotlin.math.abs(hitMs - wantMs)
        return when {
            diff <= 2000 -> 40
            diff <= 5000 -> 20
            diff <= 12000 -> 5
            else -> -15
        }
    }

    /**
     * Strips, in order, a media file extension, a leading track number, bracketed tags containing
     * quality or video keywords, the same keywords bare, and Chinese equivalents. Example: "03 -
     * Song (Lyric Video).mp3" becomes "Song".
     */
    private fun cleanTitle(s: String): String {
        var x = s.trim()
        x = x.replace(Regex("(?i)\\.(mp3|flac|wav|m4a|aac|ogg|wma|m4b|mp4|webm|mkv)$"), "")
        x = x.replace(Regex("^\\s*\\d{1,3}\\s*[.\\-_)]\\s*"), "")
        x = x.replace(
            Regex("(?i)\\s*[\\[\\(【（]([^\\]\\)】）]*(official|audio|lyric|lyrics|mv|hq|hd|4k|flac|320|live|remix|version|video|visualizer|topic|karaoke|instrumental|官方|歌词|高清|现场|完整版)[^\\]\\)】）]*)[\\]\\)】）]"),
            " ",
        )
        x = x.replace(
            Regex("(?i)\\b(official\\s*(music\\s*)?(audio|video)?|lyrics?|lyric\\s*video|music\\s*video|visualizer|audio\\s*only|hq|hd|4k|320k(bps)?|flac)\\b"),
            " ",
        )
        x = x.replace(Regex("(?i)(官方(音乐)?(视频|音频)?|歌词版|完整版|高清版)"), " ")
        x = x.replace(Regex("\\s+"), " ").trim()
        // Removes separators left dangling at either end once tags are gone.
        x = x.trim(' ', '-', '–', '—', '_', '|', ':', '：')
        return x
    }

    private fun cleanArtist(s: String): String {
        var a = s.trim()
        a = a.replace(Regex("(?i)\\s*-\\s*topic$"), "")
        a = a.replace(Regex("(?i)\\s*vevo$"), "")
        a = a.replace(Regex("(?i)\\s*official$"), "")
        a = a.replace(Regex("(?i)\\s*[-|]\\s*(topic|vevo|official)$"), "")
        return a.replace(Regex("\\s+"), " ").trim()
    }

    /**
     * A blank name counts as a channel, which makes hints try the title split.
     */
    private fun looksLikeChannel(s: String): Boolean {
        val a = s.lowercase()
        if (a.isBlank()) return true
        return a.endsWith(" topic") || a.contains(" - topic") || a.contains("vevo") ||
            a.endsWith(" official") || a.endsWith(" records") || a.endsWith(" music")
    }

    /**
     * Separators are tried in list order. A separator at the very start or end is skipped, and an
     * artist part over 40 characters is rejected. With no split, the artist is empty and the whole
     * string is the title.
     */
    private fun splitArtistTitle(raw: String): Pair<String, String> {
        val s = raw.trim()
        val seps = listOf(" - ", " – ", " — ", " _ ", " | ", "_", "／", " / ")
        for (sep in seps) {
            val idx = s.indexOf(sep)
            if (idx <= 0 || idx >= s.length - sep.length) continue
            val a = s.substring(0, idx).trim()
            val t = s.substring(idx + sep.length).trim()
            if (a.isNotBlank() && t.isNotBlank() && a.length <= 40) return a to t
        }
        return "" to s
    }

    /**
     * Counts as similar when either normalized string contains the other; an empty side never
     * matches.
     */
    private fun similar(a: String, b: String): Boolean {
        val x = norm(a); val y = norm(b)
        if (x.isEmpty() || y.isEmpty()) return false
        return x == y || x.contains(y) || y.contains(x)
    }

    /**
     * Checks whether either string contains the first six normalized characters of the other, so
     * long titles match on their opening only.
     */
    private fun looseContains(a: String, b: String): Boolean {
        val x = norm(a); val y = norm(b)
        if (x.length < 2 || y.length < 2) return false
        return x.contains(y.take(6)) || y.contains(x.take(6))
    }

    /**
     * Lowercases, converts Traditional to Simplified Chinese when a transliterator is available,
     * then drops punctuation and whitespace, so "Hello, World!" becomes "helloworld".
     */
    private fun norm(s: String): String {
        var x = s.lowercase()
        try {
            simplifier?.transliterate(x)?.let { x = it }
        } catch (_: Exception) {
        }
        return x.replace(Regex("[\\p{Punct}\\s]+"), "")
    }

    /**
     * Built once on first use, trying two transliterator IDs. If both fail, it stays null and norm
     * skips the conversion.
     */
    private val simplifier: Transliterator? by lazy {
        runCatching { Transliterator.getInstance("Traditional-Simplified") }
            .recoverCatching { Transliterator.getInstance("Hant-Hans") }
            .getOrNull()
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Returns null on any exception, non-2xx status or blank body, so every source treats those
     * cases as no results.
     */
    private fun httpGet(url: String): String? {
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 10000
                requestMethod = "GET"
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "TorriVio/1.2.38 (song-match)")
                setRequestProperty("Accept", "application/json")
            }
            if (conn.responseCode !in 200..299) {
                conn.disconnect()
                return null
            }
            val text = conn.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
            conn.disconnect()
            text.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }
}
