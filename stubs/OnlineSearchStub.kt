package com.torrivio.player.stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URLDecoder

/**
 * Stands in for the online song and audiobook search: iTunes search (https://itunes.apple.com/search)
 * and its artwork/preview hosts (is1-ssl.mzstatic.com, audio-ssl.itunes.apple.com), Deezer search
 * (https://api.deezer.com/search) and its cover/preview hosts (e-cdns-images.dzcdn.net,
 * cdnt-preview.dzcdn.net), and LibriVox's audiobook feed (https://librivox.org/api/feed/audiobooks)
 * with its files on archive.org.
 * It searches a catalogue the test gives it: a folder of audio and cover files plus songs.tsv and
 * books.tsv, one entry a line: audio file, title, artist (or author), seconds, cover file.
 */
object OnlineSearchStub {
    private class Entry(val id: Int, val file: String, val title: String, val artist: String, val seconds: Long, val cover: String)

    fun install(dir: File) {
        StubServer.register("itunes.apple.com") { ex ->
            val q = StubServer.query(ex)
            val hits = find(dir, "songs.tsv", q["term"].orEmpty()).take(q["limit"]?.toIntOrNull() ?: 50)
            json(ex, JSONObject().put("resultCount", hits.size).put("results", JSONArray(hits.map {
                JSONObject().put("kind", "song").put("trackId", it.id).put("trackName", it.title).put("artistName", it.artist)
                    .put("trackTimeMillis", it.seconds * 1000)
                    .put("artworkUrl100", "https://is1-ssl.mzstatic.com/image/thumb/${it.cover}/100x100bb.jpg")
                    .put("previewUrl", "https://audio-ssl.itunes.apple.com/itunes-assets/${it.file}")
            })))
        }
        StubServer.register("api.deezer.com") { ex ->
            val q = StubServer.query(ex)
            val hits = find(dir, "songs.tsv", q["q"].orEmpty()).take(q["limit"]?.toIntOrNull() ?: 25)
            json(ex, JSONObject().put("total", hits.size).put("data", JSONArray(hits.map {
                JSONObject().put("id", it.id).put("title", it.title).put("duration", it.seconds)
                    .put("artist", JSONObject().put("name", it.artist))
                    .put("album", JSONObject().put("cover_xl", "https://e-cdns-images.dzcdn.net/images/cover/${it.cover}/1000x1000.jpg"))
                    .put("preview", "https://cdnt-preview.dzcdn.net/${it.file}")
            })))
        }
        StubServer.register("librivox.org") { ex ->
            val hits = find(dir, "books.tsv", StubServer.query(ex)["title"].orEmpty())
            // LibriVox answers a search without results with 404 and an error object.
            if (hits.isEmpty()) StubServer.reply(ex, 404, "application/json", """{"error":"Audiobooks could not be found"}""".toByteArray())
            else json(ex, JSONObject().put("books", JSONArray(hits.map { b ->
                val names = b.artist.split(' ', limit = 2)
                JSONObject().put("id", b.id.toString()).put("title", b.title).put("totaltimesecs", b.seconds)
                    .put("authors", JSONArray().put(JSONObject().put("first_name", names[0]).put("last_name", names.getOrElse(1) { "" })))
                    .put("coverart_jpg", "https://archive.org/download/${b.cover}")
                    .put("sections", JSONArray().put(JSONObject().put("listen_url", "https://archive.org/download/${b.file}")))
            })))
        }
        // Media hosts: the catalogue file named by the url (covers by the path segment before the size).
        for (host in listOf("audio-ssl.itunes.apple.com", "cdnt-preview.dzcdn.net", "archive.org")) {
            StubServer.register(host) { ex -> file(ex, dir, ex.requestURI.path.substringAfterLast('/')) }
        }
        for (host in listOf("is1-ssl.mzstatic.com", "e-cdns-images.dzcdn.net")) {
            StubServer.register(host) { ex -> file(ex, dir, ex.requestURI.path.substringBeforeLast('/').substringAfterLast('/')) }
        }
    }

    /** Entries whose "artist title" holds every word of [q]. */
    private fun find(dir: File, list: String, q: String): List<Entry> {
        val words = q.lowercase().split(' ').filter { it.isNotBlank() }
        if (words.isEmpty()) return emptyList()
        return File(dir, list).takeIf { it.isFile }?.readLines().orEmpty().filter { it.isNotBlank() }
            .mapIndexed { i, line -> line.split('\t').let { Entry(i + 1, it[0], it[1], it[2], it[3].toLong(), it[4]) } }
            .filter { e -> words.all { "${e.artist} ${e.title}".lowercase().contains(it) } }
    }

    private fun json(ex: HttpExchange, o: JSONObject) = StubServer.reply(ex, 200, "application/json", o.toString().toByteArray())

    private fun file(ex: HttpExchange, dir: File, name: String) {
        val f = File(dir, URLDecoder.decode(name, "UTF-8"))
        if (!f.isFile || f.parentFile != dir) StubServer.reply(ex, 404, "text/plain", ByteArray(0))
        else StubServer.reply(ex, 200, if (f.name.endsWith(".jpg")) "image/jpeg" else "audio/mpeg", f.readBytes())
    }
}
