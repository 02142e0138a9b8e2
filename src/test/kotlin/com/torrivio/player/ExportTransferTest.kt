package com.torrivio.player

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.torrivio.player.data.AppSpace
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.MediaType
import com.torrivio.player.data.PosterScreen
import com.torrivio.player.data.SettingsStore
import com.torrivio.player.stubs.PosterScreenStub
import com.torrivio.player.utils.fullScreenSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/** Issue 15: export to Download/私影, casting to the poster screen, and the vault's transfer from the main space. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportTransferTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)
    private val busyHint = mutableStateOf<String?>(null)
    /**
     * This is the folder the toasts call 下载/私影.
     */
    private val exported get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "私影")

    @Before fun setUp() {
        SettingsStore(rule.activity, "main").licenseUntil = System.currentTimeMillis() + 86_400_000L
        // Under the "media" authority, MediaStore inserts become real files under external storage
        // that the test reads back.
        Robolectric.setupContentProvider(DownloadsProvider::class.java, "media")
        // Each test starts in the main space with both spaces' libraries empty.
        // vaultTransferIntoAFolder leaves the app in the vault, which back undoes.
        AppSpace.enter("main")
        MediaRepository.drop("main")
        MediaRepository.drop("vault")
    }

    @After fun back() = AppSpace.enter("main")

    private fun add(repo: MediaRepository, name: String, type: MediaType, title: String): LocalMedia {
        val f = File(rule.activity.cacheDir, name)
        // Images are real 40×20 PNGs, so bitmap decoding and stretching work on them.
        if (type == MediaType.IMAGE) f.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        else f.writeText(body(title))  // over 1 KiB: smaller files don't count as local
        return repo.addExistingFile(f, type, title, null)!!
    }

    /**
     * "video 甲\n" is 6 + 3 (UTF-8) + 1 = 10 bytes, so 200 repeats give 2000 bytes, over the 1 KiB
     * local-file limit.
     */
    private fun body(title: String) = "video $title\n".repeat(200)

    private fun awaitToast(text: String) {
        // A timeout is swallowed so that the assert below reports the expected and actual toast.
        runCatching { rule.waitUntil(10_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == text } }
        assertEquals(text, ShadowToast.getTextOfLatestToast())
    }

    @Test fun exportTwoSelectedVideos() {
        val repo = MediaRepository.getInstance(rule.activity)
        add(repo, "a.mp4", MediaType.VIDEO, "甲")
        add(repo, "b.mp4", MediaType.VIDEO, "乙")
        add(repo, "c.png", MediaType.IMAGE, "丙")
        val show = mutableStateOf(true)
        rule.setContent {
            LibraryExportDialog(
                rule.activity, rememberCoroutineScope { Dispatchers.Main }, repo, repo.media.collectAsState().value,
                show, mutableStateOf(null), mutableStateOf(false), busyHint,
            )
        }
        // The count 2 covers only the videos: the PNG is not listed among them.
        rule.onNodeWithText("全部视频（2）").performClick()
        rule.onNodeWithText("甲").performClick()
        rule.onNodeWithText("乙").performClick()
        rule.onNodeWithText("导出已选 2").performClick()
        // The toast counts exported over selected: 2 of 2.
        awaitToast("已导出 2/2 到下载/私影")
        assertEquals(body("甲"), File(exported, "甲.mp4").readText())
        assertEquals(body("乙"), File(exported, "乙.mp4").readText())
        // The folder holds exactly the two videos, named by title with their extension.
        assertEquals(setOf("甲.mp4", "乙.mp4"), exported.list()!!.toSet())
    }

    @Test fun exportStretchedWritesTheScreenSize() {
        val m = add(MediaRepository.getInstance(rule.activity), "p.png", MediaType.IMAGE, "图")
        // exportStretched suspends, so it runs to completion before the toast is read.
        runBlocking { exportStretched(rule.activity, m) }
        assertEquals("已导出拉伸图片到下载/私影", ShadowToast.getTextOfLatestToast())
        val bmp = BitmapFactory.decodeFile(File(exported, "图_拉伸.jpg").path)
        assertNotNull(bmp)
        // The 40×20 source is stretched to the full screen size, whatever its aspect.
        assertEquals(rule.activity.fullScreenSize(), bmp.width to bmp.height)
    }

    @Test fun castTwoImagesAndCancel() {
        val repo = MediaRepository.getInstance(rule.activity)
        val items = listOf(add(repo, "x.png", MediaType.IMAGE, "一"), add(repo, "y.png", MediaType.IMAGE, "二"))
        // Joined to the poster screen's hotspot: it is the Wi-Fi gateway (127.0.0.1, little-endian).
        val wifi = rule.activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { gateway = 0x0100007f })
        val got = File(rule.activity.cacheDir, "poster")
        PosterScreenStub.start(got)
        try {
            val round = mutableStateOf(0)
            // The dialog appears only once round is positive, and key restarts it in a fresh
            // composition for each new round value.
            rule.setContent { key(round.value) { if (round.value > 0) PosterCastDialog(items, repo) {} } }
            round.value = 2
            awaitToast("已投 2 个到海报屏")
            assertEquals(setOf("x.png", "y.png"), got.list()!!.toSet())
            // The received file has the same length as the source.
            assertEquals(File(rule.activity.cacheDir, "y.png").length(), File(got, "y.png").length())
            // Cancelled while the screen takes the first file: the second is never sent.
            got.listFiles()!!.forEach { it.delete() }
            val cancelled = AtomicBoolean(false)
            // The flag is set as the first file arrives, so the loop stops before sending the
            // second.
            PosterScreenStub.onReceive = { cancelled.set(true) }
            val files = listOf(File(rule.activity.cacheDir, "x.png"), File(rule.activity.cacheDir, "y.png"))
            // cast returns the message to show. After a cancel it is 已取消.
            assertEquals("已取消", PosterScreen.cast(rule.activity, files, listOf(false, false), cancelled) {})
            assertEquals(listOf("x.png"), got.list()!!.toList())
        } finally {
            PosterScreenStub.onReceive = {}
            PosterScreenStub.stop()
        }
    }

    @Test fun vaultTransferIntoAFolder() {
        val main = MediaRepository.getInstance(rule.activity)
        val v = add(main, "t.mp4", MediaType.VIDEO, "转")
        add(main, "u.mp4", MediaType.VIDEO, "留")
        val image = add(main, "w.png", MediaType.IMAGE, "画")
        AppSpace.enter("vault")
        val vault = MediaRepository.getInstance(rule.activity)
        // The target folder is a video folder, so only videos are placed in it.
        val folder = vault.createFolder("收藏", MediaType.VIDEO, null)
        rule.setContent {
            VaultTransferDialog(
                rule.activity, rememberCoroutineScope { Dispatchers.Main }, vault, mutableStateOf(true), folder.id, busyHint,
            )
        }
        rule.onNodeWithText("转").performClick()
        rule.onNodeWithText("画").performClick()
        rule.onNodeWithText("转入已选 2").performClick()
        awaitToast("已转入 2 项")
        val copied = vault.getById(v.id)!!
        assertEquals(folder.id, copied.folderId)
        assertEquals(body("转"), File(copied.uri.path!!).readText())
        // An image doesn't go into the video folder: it stays at the top of the 图片 tab.
        assertEquals(null, vault.getById(image.id)!!.folderId)
        // Transfer copies: the main space still holds all three items.
        assertEquals(setOf("转", "留", "画"), main.mainItems().map { it.title }.toSet())
    }
}

/** MediaStore's Downloads collection: each insert is a file under external storage at its RELATIVE_PATH. */
class DownloadsProvider : ContentProvider() {
    private val files = HashMap<Long, File>()
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // RELATIVE_PATH is joined to DISPLAY_NAME without a separator, so it must end in one. The
        // result sits under the parent of Downloads, the external storage root.
        val f = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).parentFile, values!!.getAsString(MediaColumns.RELATIVE_PATH) + values.getAsString(MediaColumns.DISPLAY_NAME))
        f.parentFile!!.mkdirs()
        f.createNewFile()
        // Ids run 1, 2, 3… in insert order. delete removes nothing, so ids are never reused.
        val id = files.size + 1L
        files[id] = f
        return ContentUris.withAppendedId(uri, id)
    }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files[ContentUris.parseId(uri)]!!, ParcelFileDescriptor.parseMode(mode))
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}
