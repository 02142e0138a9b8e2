/*
 * Turns a document chosen by Uri into plain text for reading aloud, and pulls a cover bitmap out
 * of epub or zip archives. load reads the bytes, picks an extractor from the lowercased file-name
 * suffix, and falls back to decoding the raw bytes as text when an extractor throws. Zip formats
 * are first inflated whole into a name-to-bytes map by zipToMap, and the HTML, XML and RTF paths
 * reduce markup to text with regexes or a pull parser. split then cuts the result into short
 * pieces for a TTS queue; the object keeps no state between calls.
 */
package com.torrivio.player.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.charset.Charset
import java.util.zip.ZipInputStream

/**
 * 把各种格式的文档读成纯文本。纯 JVM（zip + 字符串处理），无第三方解析库。
 * 支持：txt / md / html / docx / epub / fb2 / rtf，其它按文本兜底。
 */
object NovelLoader {

    /** 读取文件 → 按格式抽文字。 */
    fun load(context: Context, uri: Uri): String {
        // The format is judged only by this suffix, so a last segment without a known extension
        // takes the plain-text branch.
        val name = (uri.lastPathSegment ?: "").lowercase()
        // Failures are returned as message strings rather than thrown, so the caller receives
        // readable text either way.
        val bytes = readBytes(context, uri) ?: return "无法读取该文件，请重新导入。"
        return try {
            val raw = when {
                name.endsWith(".epub") || name.endsWith(".zip") -> fromEpub(bytes)
                name.endsWith(".docx") -> fromDocx(bytes)
                // In fb2 the paragraph, verse-line and title elements carry the readable text.
                name.endsWith(".fb2") -> fromXmlText(bytes, listOf("p", "v", "title", "subtitle"))
                name.endsWith(".html") || name.endsWith(".htm") || name.endsWith(".xhtml") ->
                    stripHtml(decodeText(bytes))
                name.endsWith(".md") || name.endsWith(".markdown") -> stripMarkdown(decodeText(bytes))
                name.endsWith(".rtf") -> fromRtf(decodeText(bytes))
                else -> decodeText(bytes) // txt 及未知格式按文本兜底
            }
            // A blank extraction becomes a message instead of empty text.
            if (raw.isBlank()) "文件里没有可朗读的文字。" else raw
        } catch (e: Exception) {
            // Any exception from an extractor, such as a malformed zip or XML, falls back to the
            // whole byte array decoded as text.
            val plain = decodeText(bytes)
            plain.ifBlank { "无法解析该格式。" }
        }
    }

    /**
     * 从本地 epub 取出封面。非 epub 或失败返回 null。
     * 优先级：OPF 的 cover meta/manifest (properties=cover-image) → 文件名/路径含 cover 的图片
     * → 归档内面积最大的图片（通常就是封面）。
     */
    fun cover(context: Context, uri: Uri): Bitmap? {
        val name = (uri.lastPathSegment ?: "").lowercase()
        // Only the suffix is checked; a zip without images simply yields null.
        if (!name.endsWith(".epub") && !name.endsWith(".zip")) return null
        val bytes = readBytes(context, uri) ?: return null
        return try {
            val files = zipToMap(bytes)
            // mutableMapOf keeps insertion order, so this is the first .opf in archive order.
            val opfEntry = files.entries.firstOrNull { it.key.endsWith(".opf", true) }?.value
            val opf = opfEntry?.let { decodeText(it) } ?: ""
            // The regex is attribute-order sensitive, so the cover meta is tried with name before
            // content and then the reverse.
            val coverId = Regex("name=\"cover\"[^>]*content=\"([^\"]+)\"", RegexOption.IGNORE_CASE)
                .find(opf)?.groupValues?.get(1)
                ?: Regex("content=\"([^\"]+)\"[^>]*name=\"cover\"", RegexOption.IGNORE_CASE)
                    .find(opf)?.groupValues?.get(1)
            // A cover id is resolved to its manifest href; without one, the item marked
            // properties="cover-image" is used.
            val coverHref = if (!coverId.isNullOrBlank()) {
                Regex("id=\"${Regex.escape(coverId)}\"[^>]*href=\"([^\"]+)\"", RegexOption.IGNORE_CASE)
                    .find(opf)?.groupValues?.get(1)
                    ?: Regex("href=\"([^\"]+)\"[^>]*id=\"${Regex.escape(coverId)}\"", RegexOption.IGNORE_CASE)
                        .find(opf)?.groupValues?.get(1)
            } else {
                Regex("properties=\"[^\"]*cover-image[^\"]*\"[^>]*href=\"([^\"]+)\"",
                    RegexOption.IGNORE_CASE).find(opf)?.groupValues?.get(1)
            }

            // Candidate order is priority order: the OPF href first, then image entries whose
            // names contain cover, titlepage or itunesartwork.
            val candidates = mutableListOf<String>()
            coverHref?.let { candidates.add(it.replace('\\', '/')) }
            files.keys.filter {
                val l = it.lowercase()
                (l.endsWith(".jpg") || l.endsWith(".jpeg") || l.endsWith(".png") || l.endsWith(".webp"))
            }.filter {
                val l = it.lowercase()
                l.contains("cover") || l.contains("titlepage") || l.contains("itunesartwork")
            }.forEach { candidates.add(it) }

            // The href is relative to the OPF folder, so an exact key can miss; "images/c.jpg"
            // still finds "OEBPS/images/c.jpg" by suffix, or by file name alone.
            for (c in candidates) {
                val data = files[c]
                    ?: files.entries.firstOrNull { it.key.endsWith(c) || it.key.endsWith("/" + c.substringAfterLast('/')) }?.value
                    ?: continue
                // The first candidate that decodes to at least 60×60 wins.
                decodeCover(data)?.let { return it }
            }
            // Only the sizes are read to pick the largest image; that one alone is decoded.
            files.entries.mapNotNull { entry ->
                val l = entry.key.lowercase()
                if (l.endsWith(".jpg") || l.endsWith(".jpeg") || l.endsWith(".png") || l.endsWith(".webp")) {
                    val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(entry.value, 0, entry.value.size, o)
                    // Area is the rank: 600×800 (480000) beats 1000×300 (300000), and images under
                    // 60 px on either side are ignored.
                    if (o.outWidth >= 60 && o.outHeight >= 60) entry.value to o.outWidth * o.outHeight else null
                } else null
            }.maxByOrNull { it.second }?.let { decodeCover(it.first) }
        } catch (_: Exception) { null }
    }

    /**
     * Fully decodes the image and applies the same 60 px floor; an undecodable image gives null.
     */
    private fun decodeCover(bytes: ByteArray): Bitmap? {
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        return if (bmp != null && bmp.width >= 60 && bmp.height >= 60) bmp else null
    }

    /** 按句子/段落切成一段段，方便 TTS 排队朗读。单段过长再硬切 500。 */
    fun split(text: String): List<String> {
        // Line endings are normalized so the paragraph rule below sees only "\n".
        val t = text.replace("\r\n", "\n").replace("\r", "\n").trim()
        // Empty input still yields one piece, so callers never get an empty list.
        if (t.isEmpty()) return listOf("（空文件）")
        // The lookbehind keeps end punctuation with its sentence: "你好。再见！" splits into "你好。" and
        // "再见！". Two or more newlines also split; a single newline stays inside a piece.
        val raw = t.split(Regex("(?<=[。！？!?；;…])\\s*|\\n{2,}"))
        val out = mutableListOf<String>()
        for (s in raw) {
            val x = s.trim()
            if (x.isEmpty()) continue
            // A 1200-character piece becomes 500, 500 and 200, cut without regard to word or
            // sentence boundaries.
            if (x.length <= 500) out.add(x)
            else x.chunked(500).forEach { out.add(it) }
        }
        return if (out.isEmpty()) listOf(t.take(500)) else out
    }

    // ---------- 读取 ----------
    private fun readBytes(context: Context, uri: Uri): ByteArray? {
        return try {
            // file: Uris are read straight from disk; others go through the ContentResolver, where
            // a null stream gives null.
            if (uri.scheme == "file") {
                uri.path?.takeIf { it.isNotBlank() }?.let { return File(it).readBytes() }
            }
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: Exception) { null }
    }

    /** 先按 UTF-8 解码，替换字符过多时回退 GB18030。 */
    private fun decodeText(bytes: ByteArray): String {
        val s = String(bytes, Charsets.UTF_8)
        // More than 2% U+FFFD triggers the fallback, e.g. 21 in 1000 characters; under 50
        // characters the threshold is 0, so a single one is enough.
        if (s.count { it == '\uFFFD' } > s.length / 50) {
            // If GB18030 is unavailable the UTF-8 result is kept.
            try { return String(bytes, Charset.forName("GB18030")) } catch (_: Exception) {}
        }
        return s
    }

    // ---------- EPUB ----------
    private fun fromEpub(bytes: ByteArray): String {
        // META-INF/container.xml names the OPF path in full-path; without it every HTML entry is
        // read in name order.
        val files = zipToMap(bytes)
        // 1. 找 OPF 包路径
        val opfPath = files.entries.firstOrNull { it.key.endsWith("container.xml") }
            ?.value?.let { decodeText(it) }
            ?.let { Regex("full-path=\"([^\"]+)\"").find(it)?.groupValues?.get(1) }
            ?: return fromZipHtml(files)
        // Zip names may differ in case from full-path or carry an extra leading folder.
        val opfKey = files.keys.firstOrNull { it.equals(opfPath, true) || it.endsWith("/$opfPath") } ?: opfPath
        val opf = files[opfKey] ?: files.entries.firstOrNull { it.key.endsWith(".opf") }?.value ?: return fromZipHtml(files)
        val opfText = decodeText(opf)
        // 2. 阅读顺序 spine idref
        val spine = Regex("<itemref[^>]*idref=\"([^\"]+)\"").findAll(opfText).map { it.groupValues[1] }.toList()
        // 3. manifest id → href
        val manifest = mutableMapOf<String, String>()
        // The id-before-href order is tried first; the reverse order is scanned only when it found
        // nothing.
        Regex("<item[^>]*id=\"([^\"]+)\"[^>]*href=\"([^\"]+)\"").findAll(opfText).forEach { manifest[it.groupValues[1]] = it.groupValues[2] }
        if (manifest.isEmpty()) Regex("<item[^>]*href=\"([^\"]+)\"[^>]*id=\"([^\"]+)\"").findAll(opfText).forEach { manifest[it.groupValues[2]] = it.groupValues[1] }
        // Manifest hrefs are relative to the OPF folder: "OEBPS/content.opf" and "ch1.xhtml" give
        // "OEBPS/ch1.xhtml".
        val baseDir = opfKey.substringBeforeLast('/', "")
        val out = StringBuilder()
        // Without a spine, HTML entries are read in sorted name order.
        val pages = if (spine.isEmpty()) {
            files.keys.filter { it.endsWith(".xhtml") || it.endsWith(".html") || it.endsWith(".htm") }
                .sorted()
        } else {
            // Spine order is kept; idrefs with no manifest entry or no matching file are dropped.
            spine.mapNotNull { idref ->
                val href = manifest[idref] ?: return@mapNotNull null
                val fullHref = if (baseDir.isEmpty()) href else "$baseDir/$href"
                files.keys.firstOrNull { it.equals(fullHref, true) || it.endsWith("/$href") }
            }
        }
        pages.forEach { path ->
            val content = files[path] ?: return@forEach
            val txt = stripHtml(decodeText(content)).trim()
            // Chapters are joined by a blank line, which split treats as a break.
            if (txt.isNotEmpty()) { if (out.isNotEmpty()) out.append("\n\n"); out.append(txt) }
        }
        val text = out.toString()
        // A spine that yields no text falls back to reading every HTML entry.
        return if (text.isBlank()) fromZipHtml(files) else text
    }

    // ---------- DOCX ----------
    private fun fromDocx(bytes: ByteArray): String {
        // Only the main body part is read; without it the zip bytes themselves are decoded as
        // text.
        val xml = zipToMap(bytes).entries.firstOrNull { it.key.endsWith("word/document.xml") }?.value
        return xml?.let { fromXmlText(it, listOf("t")) } ?: decodeText(bytes)
    }

    // ---------- 压缩包里所有 HTML 兜底 ----------
    private fun fromZipHtml(files: Map<String, ByteArray>): String {
        val out = StringBuilder()
        files.entries.filter {
            it.key.endsWith(".xhtml") || it.key.endsWith(".html") || it.key.endsWith(".htm")
        }.sortedBy { it.key }.forEach { e ->
            val txt = stripHtml(decodeText(e.value)).trim()
            if (txt.isNotEmpty()) { if (out.isNotEmpty()) out.append("\n\n"); out.append(txt) }
        }
        return out.toString()
    }

    // ---------- zip → 文件映射 ----------
    private fun zipToMap(bytes: ByteArray): Map<String, ByteArray> {
        val map = mutableMapOf<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(bytes)).use { zis ->
            while (true) {
                val e = zis.nextEntry ?: break
                // Directories are skipped and backslashes normalized; a repeated name keeps the
                // later entry's bytes.
                if (!e.isDirectory) map[e.name.replace('\\', '/')] = zis.readBytes()
            }
        }
        return map
    }

    // ---------- XML 抽文本节点 ----------
    private fun fromXmlText(bytes: ByteArray, tags: List<String>): String {
        val pull = XmlPullParserFactory.newInstance().newPullParser()
        pull.setInput(ByteArrayInputStream(bytes), null)
        // A single flag, not a depth count, so a nested target's end tag turns it off for the rest
        // of the outer one.
        var inTarget = false
        val out = StringBuilder()
        val tagSet = tags.toHashSet()
        while (true) {
            when (pull.next()) {
                // Drops a namespace prefix, so "w:t" in docx matches "t". A name without ':' is
                // kept whole. Inline elements inside a target (fb2 emphasis, strong) keep it on.
                XmlPullParser.START_TAG -> if (pull.name.substringAfter(':') in tagSet) inTarget = true
                XmlPullParser.END_TAG -> {
                    // Every target end tag adds a newline, so each docx w:t run and each fb2
                    // paragraph ends its own line.
                    if (pull.name.substringAfter(':') in tagSet) { out.append('\n'); inTarget = false }
                }
                XmlPullParser.TEXT -> if (inTarget) {
                    val s = (pull.text ?: "").trim()
                    // Text runs inside one target are joined by a space: fb2 "<p>a
                    // <emphasis>b</emphasis> c</p>" gives "a b c".
                    if (s.isNotEmpty()) { if (out.isNotEmpty() && out.last() != '\n') out.append(' '); out.append(s) }
                }
                XmlPullParser.END_DOCUMENT -> break
            }
        }
        val s = out.toString()
        // When no target tag held text, the bytes are treated as HTML instead.
        return if (s.isBlank()) stripHtml(decodeText(bytes)) else s
    }

    // ---------- HTML → 纯文本 ----------
    private fun stripHtml(html: String): String {
        var x = html
        // Script and style bodies are removed with their tags, so their code is never read out.
        x = x.replace(Regex("(?is)<script[^>]*>.*?</script>"), " ")
        x = x.replace(Regex("(?is)<style[^>]*>.*?</style>"), " ")
        // Line breaks and paragraph or div ends become newlines before the generic tag strip turns
        // every other tag into a space.
        x = x.replace(Regex("(?i)<br\\s*/?>"), "\n")
        x = x.replace(Regex("(?i)</p>"), "\n")
        x = x.replace(Regex("(?i)</div>"), "\n")
        x = x.replace(Regex("(?s)<[^>]+>"), " ")
        // &amp; is replaced last, so "&amp;lt;" ends as the literal "&lt;" and is not decoded
        // twice into "<" (nor "&amp;quot;" into a quote).
        x = x.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&amp;", "&")
        // Space runs collapse to one and at most one blank line survives between paragraphs.
        x = x.replace(Regex("[ \\t]+"), " ").replace(Regex("\\n{3,}"), "\n\n")
        return x.trim()
    }

    private fun stripMarkdown(md: String): String {
        // Heading markers are removed only at line starts.
        var x = md.replace(Regex("^#{1,6}\\s*", RegexOption.MULTILINE), "")
        // Every remaining * and _ is removed, including ones inside words.
        x = x.replace(Regex("\\*\\*|__"), "").replace(Regex("[*_]"), "")
        // Links keep only their visible text.
        x = x.replace(Regex("\\[([^]]+)]\\([^)]+\\)"), "$1")
        return x.trim()
    }

    private fun fromRtf(rtf: String): String {
        // Runs before the generic control-word strip, so \par and \pard survive as newlines;
        // longer words such as \partightenfactor0 are left to that strip.
        var x = rtf.replace(Regex("""\\par[d]?(?![a-zA-Z])"""), "\n")
        // \uN is one UTF-16 unit (negative values wrap) and its fallback, a \'hh or one
        // character, is dropped. Runs of \'hh are bytes in the document's \ansicpg code page.
        val codePage = Regex("""\\ansicpg(\d+)""").find(rtf)?.groupValues?.get(1) ?: "1252"
        // The code page comes from \ansicpg, defaulting to 1252; an unknown name decodes as
        // ISO-8859-1.
        val charset = runCatching { Charset.forName("windows-$codePage") }.getOrDefault(Charsets.ISO_8859_1)
        x = x.replace(Regex("""\\u(-?\d+) ?(\\'[0-9a-fA-F]{2}|[^\\{}])?""")) { (it.groupValues[1].toInt() and 0xFFFF).toChar().toString() }
        // Consecutive \'hh escapes are decoded together, so a two-byte character in a multibyte
        // code page stays one character.
        x = x.replace(Regex("""(\\'[0-9a-fA-F]{2})+""")) { m ->
            String(m.value.split("\\'").drop(1).map { it.toInt(16).toByte() }.toByteArray(), charset)
        }
        // Remaining control words, with an optional numeric parameter and one trailing space, are
        // removed.
        x = x.replace(Regex("""\\[a-zA-Z]+-?\d* ?"""), "")
        // Braces go, but text inside groups such as the font table stays.
        x = x.replace("{", "").replace("}", "")
        return x.replace(Regex("[ \\t]+"), " ").trim()
    }
}
