package com.torrivio.player.data

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.torrivio.player.allowedTypes
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/** Issue 3: the media library's index, import, recycle bin, folders, spaces and remote items. */
@RunWith(RobolectricTestRunner::class)
class MediaRepositoryTest {
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private fun repo() = MediaRepository.getInstance(ctx)

    @Before @After fun reset() {
        MediaRepository.drop("main")
        MediaRepository.drop("vault")
        AppSpace.enter("main")
    }

    private fun bytes(n: Int, seed: Int) = ByteArray(n) { (it * seed % 251).toByte() }

    private fun file(name: String, body: ByteArray): Uri =
        Uri.fromFile(File(ctx.cacheDir, name).apply { writeBytes(body) })

    private fun content(name: String, body: () -> ByteArray): Uri {
        val uri = Uri.parse("content://com.torrivio.test/pick/$name")
        shadowOf(ctx.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(body()) }
        return uri
    }

    private fun importAll(r: MediaRepository, vararg uris: Uri): ImportResult =
        r.commitImport(r.planImport(uris.toList(), allowedTypes(MediaType.VIDEO), null, MediaType.VIDEO).fresh)

    private fun bodyOf(m: LocalMedia) = File(m.uri.path!!).readBytes()

    @Test fun importSortsByTypeNewestFirstAndDuplicatesSkipOrOverwrite() {
        val r = repo()
        val clip = bytes(3000, 7)
        val video = file("clip.mp4", clip)
        val image = content("pic.jpg") { bytes(2000, 3) }
        val plan = r.planImport(listOf(video, image), allowedTypes(MediaType.VIDEO), null, MediaType.VIDEO)
        assertEquals(2, plan.fresh.size)
        assertTrue(plan.duplicates.isEmpty())
        assertEquals(mapOf(MediaType.VIDEO to 1, MediaType.IMAGE to 1), r.commitImport(plan.fresh).counts)
        val v = r.getByType(MediaType.VIDEO).single()
        val img = r.getByType(MediaType.IMAGE).single()
        assertEquals("pic", img.title)
        // Copies live in the space's own media dir.
        assertEquals(File(ctx.filesDir, AppSpace.mediaDir), File(v.uri.path!!).parentFile)
        assertTrue(v.isLocalFile)
        assertArrayEquals(clip, bodyOf(v))
        importAll(r, file("later.mkv", bytes(2500, 5)))
        assertEquals(listOf("later", "clip"), r.newestFirst(MediaType.VIDEO).map { it.title })

        // The same file again is a duplicate of the stored item; without overwrite it is skipped.
        val again = r.planImport(listOf(video), allowedTypes(MediaType.VIDEO), null, MediaType.VIDEO)
        assertTrue(again.fresh.isEmpty())
        assertEquals(v.id, again.duplicates.single().existing?.id)
        assertEquals(1, r.commitImport(again.fresh, again.duplicates).skipped)
        // Overwrite replaces the stored copy in place.
        val edited = bytes(3000, 11)
        File(video.path!!).writeBytes(edited)
        val res = r.commitImport(again.fresh, again.duplicates, overwrite = true)
        assertEquals(1, res.overwritten)
        assertEquals(2, r.getByType(MediaType.VIDEO).size)
        assertArrayEquals(edited, bodyOf(r.getById(v.id)!!))
    }

    @Test fun removeGoesToRecycleBinRestoreBringsBackPurgeDeletes() {
        val r = repo()
        importAll(r, file("a.jpg", bytes(2000, 3)))
        val m = r.getByType(MediaType.IMAGE).single()
        r.remove(m.id)
        assertNull(r.getById(m.id))
        assertEquals(listOf(m.id), r.trash.value.map { it.id })
        r.restore(m.id)
        assertEquals(m, r.getById(m.id))
        assertTrue(r.trash.value.isEmpty())
        r.remove(m.id)
        r.purgeTrash(m.id)
        assertTrue(r.trash.value.isEmpty() && r.media.value.isEmpty())
        assertFalse(File(m.uri.path!!).exists())
    }

    @Test fun folderTreeCountsAndDeletesAsOne() {
        val r = repo()
        val top = r.createFolder("A", MediaType.VIDEO, null)
        val sub = r.createFolder("B", MediaType.VIDEO, top.id)
        importAll(r, file("one.mp4", bytes(2000, 3)))
        importAll(r, file("two.mp4", bytes(2000, 5)))
        val (two, one) = r.newestFirst(MediaType.VIDEO)
        r.moveToFolder(listOf(one.id), top.id)
        r.moveToFolder(listOf(two.id), sub.id)
        assertEquals(2, r.countTree(top, r.folders.value, r.media.value))
        assertEquals(1, r.countTree(sub, r.folders.value, r.media.value))
        assertEquals(listOf(two.id, one.id), r.folderCoverCandidates(top).map { it.id })
        assertEquals(two.id, r.folderPreviewMedia(top)?.id)
        assertEquals(2, r.deleteFolderTree(top.id))
        assertTrue(r.folders.value.isEmpty() && r.media.value.isEmpty())
        assertEquals(2, r.trash.value.size)
    }

    @Test fun indexSurvivesDropAndNewInstance() {
        val r = repo()
        importAll(r, file("keep.mp4", bytes(2000, 3)))
        val f = r.createFolder("收藏", MediaType.VIDEO, null)
        val m = r.getByType(MediaType.VIDEO).single()
        r.moveToFolder(listOf(m.id), f.id)
        r.updateProgress(m.id, 4321L)
        MediaRepository.drop("main")
        val again = repo()
        assertNotSame(r, again)
        assertEquals(listOf(f), again.folders.value)
        assertEquals(r.getById(m.id), again.getById(m.id))
        assertEquals(4321L, again.getById(m.id)!!.lastPosition)
    }

    @Test fun vaultKeepsItsOwnItemsAndWipeLeavesNone() {
        importAll(repo(), file("main.jpg", bytes(2000, 3)))
        val mainItem = repo().getByType(MediaType.IMAGE).single()
        AppSpace.enter("vault")
        val vault = repo()
        assertTrue(vault.media.value.isEmpty())
        assertEquals(1, vault.transferFromMain(listOf(mainItem.id), ""))
        importAll(vault, file("secret.mp4", bytes(2000, 5)))
        assertEquals(File(ctx.filesDir, "vault"), File(vault.getById(mainItem.id)!!.uri.path!!).parentFile)
        AppSpace.enter("main")
        assertEquals(listOf(mainItem), repo().media.value)

        val p = PrivacyStore(ctx)
        assertFalse(p.needsPin || p.lockRequired(true))
        p.enable("2468")
        assertTrue(p.needsPin && p.lockRequired(false))
        p.pinLockOn = false
        assertFalse(p.needsPin || p.lockRequired(false))
        p.biometricEnabled = true
        assertTrue(p.lockRequired(true))

        AppSpace.enter("vault")
        p.wipe()
        assertEquals("main", AppSpace.current)
        assertFalse(p.enabled || p.lockRequired(true))
        assertFalse(File(ctx.filesDir, "vault").exists())
        assertEquals(listOf(mainItem), repo().media.value)
        AppSpace.enter("vault")
        assertTrue(repo().media.value.isEmpty() && repo().trash.value.isEmpty())
    }

    @Test fun remoteItemDownloadsThroughEnsureLocalAndAFailureLeavesItAsItWas() {
        val body = bytes(4096, 13)
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/v/clip.mp4") { ex ->
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            fun remote(id: String, path: String) = JSONObject().put("id", id).put("title", id)
                .put("uri", base + path).put("type", "DOUYIN").put("addedAt", 1L).put("lastPosition", 7L)
            ctx.getSharedPreferences("torrivio_media", Context.MODE_PRIVATE).edit().putString(
                "media", JSONArray().put(remote("dy-ok", "/v/clip.mp4")).put(remote("dy-bad", "/v/gone.mp4")).toString(),
            ).commit()
            val r = repo()
            val before = r.getById("dy-bad")!!
            assertTrue(before.isRemoteUrl())

            val local = runBlocking { r.ensureLocal("dy-ok") }!!
            assertTrue(local.isLocalFile)
            assertArrayEquals(body, bodyOf(local))
            assertEquals(local, r.getById("dy-ok"))
            assertEquals(7L, local.lastPosition)

            assertNull(runBlocking { r.ensureLocal("dy-bad") })
            assertEquals(before, r.getById("dy-bad"))
            assertTrue(File(ctx.filesDir, AppSpace.mediaDir).listFiles()!!.none { it.name.startsWith("dy-bad") })

            // A link not in the library becomes a new local video.
            val fresh = r.importFromUrl("$base/v/clip.mp4?x=1", null)!!
            assertEquals(MediaType.VIDEO, fresh.type)
            assertArrayEquals(body, bodyOf(fresh))
        } finally {
            server.stop(0)
        }
    }
}
