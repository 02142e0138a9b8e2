/*
 * Classifies LocalMedia entries by URI scheme and filename extension, and derives the song, artist
 * and format labels shown for them. isAudioItem checks the text-extension helper before the audio
 * one. When artist is blank, displaySong and displayArtist both split the title at the first " -
 * ", so the two labels come from one title.
 */
package com.torrivio.player.data

fun LocalMedia.isRemoteUrl(): Boolean {
    // The scheme is compared case-insensitively, and a URI without a scheme counts as not remote.
    val s = uri.scheme?.lowercase(java.util.Locale.ROOT) ?: return false
    return s == "http" || s == "https"
}

/** file:// needs an existing file larger than 1 KiB; content:// is always accepted. */
val LocalMedia.isLocalFile: Boolean get() {
    if (isRemoteUrl()) return false
    val s = uri.scheme?.lowercase(java.util.Locale.ROOT) ?: return false
    return when (s) {
        "file" -> {
            // A file URI with no path is rejected rather than treated as a file.
            val f = java.io.File(uri.path ?: return false)
            f.exists() && f.length() > 1024
        }
        "content" -> true
        else -> false
    }
}

/** 歌词/小说文件不应该被播放器当作音频。.m4b 是有声书通用音频格式，不在此过滤。 */
val LocalMedia.isAudioItem: Boolean get() {
    if (type == MediaType.MUSIC) return true
    // Types other than MUSIC and NOVEL are never audio, and NOVEL entries are decided by their
    // last path segment.
    if (type != MediaType.NOVEL) return false
    
    // Check if it explicitly looks like a text file
    if (isTextFileName(uri.lastPathSegment)) return false

    // Check for explicit audio file extensions
    if (isAudioFileName(uri.lastPathSegment)) return true

    // Video containers and .m4b under NOVEL are treated as audio as well
    val last = uri.lastPathSegment?.lowercase(java.util.Locale.ROOT) ?: ""
    if (last.endsWith(".mp4") || last.endsWith(".webm") || last.endsWith(".mkv") || last.endsWith(".m4b")) return true

    return false
}

fun isAudioFileName(name: String?): Boolean {
    val last = (name ?: "").lowercase(java.util.Locale.ROOT)
    return last.endsWith(".mp3") || last.endsWith(".m4a") || last.endsWith(".flac") ||
           last.endsWith(".wav") || last.endsWith(".aac") || last.endsWith(".ogg") ||
           last.endsWith(".wma") || last.endsWith(".m4b") || last.endsWith(".amr") ||
           last.endsWith(".opus")
}

fun isTextFileName(name: String?): Boolean {
    val last = (name ?: "").lowercase(java.util.Locale.ROOT)
    return last.endsWith(".txt") || last.endsWith(".epub") || last.endsWith(".html") ||
           last.endsWith(".htm") || last.endsWith(".xhtml") || last.endsWith(".md") ||
           last.endsWith(".docx") || last.endsWith(".fb2") || last.endsWith(".rtf") ||
           last.endsWith(".text")
}

fun LocalMedia.displaySong(): String {
    if (artist.isNotBlank()) {
        val prefix = "$artist - "
        // With artist "A" and title "A - Song" this yields "Song"; if nothing remains after the
        // prefix, the full title is kept.
        if (title.startsWith(prefix)) return title.removePrefix(prefix).trim().ifBlank { title }
        return title
    }
    // The title "X - Y - Z" splits into "X" and "Y - Z", so the song is "Y - Z".
    val parts = title.split(" - ", limit = 2)
    if (parts.size == 2 && parts[0].isNotBlank() && parts[1].isNotBlank()) {
        return parts[1].trim()
    }
    return title
}

fun LocalMedia.displayArtist(): String {
    if (artist.isNotBlank()) return artist
    val parts = title.split(" - ", limit = 2)
    if (parts.size == 2 && parts[0].isNotBlank() && parts[1].isNotBlank()) {
        return parts[0].trim()
    }
    return "未知歌手"
}

fun LocalMedia.fileFormat(): String {
    // "track.flac" gives "FLAC"; a name without a dot gives an empty extension and thus "AUDIO".
    val ext = (uri.lastPathSegment ?: "").substringAfterLast('.', "").uppercase(java.util.Locale.ROOT)
    return ext.filter { it.isLetterOrDigit() }.take(5).ifBlank { "AUDIO" }
}
