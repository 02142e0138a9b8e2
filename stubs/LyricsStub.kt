package com.torrivio.player.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URLDecoder

/**
 * Stands in for the lyric sites LyricsStore.searchOnline calls: https://lrclib.net/api/get,
 * https://lrclib.net/api/search and https://api.lyrics.ovh/v1/<artist>/<title>.
 * It searches a folder of .lrc files the test gives it. A song's title and artist come from the
 * file's [ti:] and [ar:] tags, else from its name "Artist - Title.lrc"; its duration from [length:].
 */
object LyricsStub {
    private class Song(val title: String, val artist: String, val durationSec: Int, val synced: String, val plain: String)

    fun install(dir: File) {
        StubServer.register("lrclib.net") { ex ->
            val q = StubServer.query(ex)
            val songs = catalogue(dir)
            when (ex.requestURI.path) {
                "/api/get" -> {
                    val dur = q["duration"]?.toIntOrNull() ?: 0
                    val hit = songs.firstOrNull {
                        it.title.equals(q["track_name"].orEmpty(), true) && it.artist.equals(q["artist_name"].orEmpty(), true) &&
                            (dur == 0 || it.durationSec == 0 || kotlin.math.abs(it.durationSec - dur) <= 2)
                    }
                    if (hit == null) StubServer.reply(ex, 404, "application/json", """{"message":"Failed to find specified track"}""".toByteArray())
                    else StubServer.reply(ex, 200, "application/json", json(hit).toString().toByteArray())
                }
                "/api/search" -> {
                    val track = q["track_name"].orEmpty()
                    val artist = q["artist_name"].orEmpty()
                    val words = q["q"].orEmpty().lowercase().split(' ').filter { it.isNotBlank() }
                    val hits = songs.filter { s ->
                        (track.isEmpty() || s.title.contains(track, true)) &&
                            (artist.isEmpty() || s.artist.contains(artist, true)) &&
                            words.all { w -> "${s.artist} ${s.title}".lowercase().contains(w) }
                    }
                    StubServer.reply(ex, 200, "application/json", JSONArray(hits.map { json(it) }).toString().toByteArray())
                }
                else -> StubServer.reply(ex, 404, "text/plain", ByteArray(0))
            }
        }
        StubServer.register("api.lyrics.ovh") { ex ->
            // /v1/<artist>/<title>
            val parts = ex.requestURI.rawPath.removePrefix("/v1/").split('/').map { URLDecoder.decode(it, "UTF-8") }
            val hit = if (parts.size == 2) catalogue(dir).firstOrNull { it.artist.equals(parts[0], true) && it.title.equals(parts[1], true) } else null
            if (hit == null) StubServer.reply(ex, 404, "application/json", """{"error":"No lyrics found"}""".toByteArray())
            else StubServer.reply(ex, 200, "application/json", JSONObject().put("lyrics", hit.plain).toString().toByteArray())
        }
    }

    private fun json(s: Song) = JSONObject().put("trackName", s.title).put("artistName", s.artist)
        .put("duration", s.durationSec).put("syncedLyrics", s.synced).put("plainLyrics", s.plain)

    private fun catalogue(dir: File): List<Song> =
        dir.listFiles { f -> f.name.endsWith(".lrc", true) }.orEmpty().sortedBy { it.name }.map { f ->
            val text = f.readText()
            fun tag(name: String) = Regex("""^\[$name:(.*)]\s*$""", setOf(RegexOption.MULTILINE, RegexOption.IGNORE_CASE))
                .find(text)?.groupValues?.get(1)?.trim().orEmpty()
            val base = f.name.substringBeforeLast('.')
            val title = tag("ti").ifBlank { base.substringAfter(" - ") }
            val artist = tag("ar").ifBlank { if (" - " in base) base.substringBefore(" - ") else "" }
            val length = tag("length").split(':').mapNotNull { it.trim().toIntOrNull() }
            val dur = if (length.size == 2) length[0] * 60 + length[1] else 0
            // Lyric lines only: the tag lines above ([ti:], [ar:] ...) are left out of both texts.
            val lines = text.lines().filter { Regex("""^\[\d{1,2}:\d{2}""").containsMatchIn(it) }
            Song(title, artist, dur, lines.joinToString("\n"), lines.joinToString("\n") { it.replace(Regex("""\[[^]]*]"""), "").trim() })
        }
}
