package com.torrivio.player

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.torrivio.player.data.ImportPlan
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.MediaType
import com.torrivio.player.data.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlinx.coroutines.Dispatchers

/** Issue 11: import from the device through the import dialog, the system pickers and the duplicates dialog. */
@RunWith(RobolectricTestRunner::class)
class ImportFromDeviceTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * List order gives the tab indices used below: 0 video, 1 image, 2 music.
     */
    private val types = listOf(MediaType.VIDEO, MediaType.IMAGE, MediaType.MUSIC, MediaType.NOVEL, MediaType.DOUYIN, MediaType.PARSE)
    private val selectedTab = mutableIntStateOf(0)
    private val currentFolderId = mutableStateOf<String?>(null)
    private val busyHint = mutableStateOf<String?>(null)
    private val pendingImport = mutableStateOf<ImportPlan?>(null)
    private val showImportDialog = mutableStateOf(false)
    private lateinit var repo: MediaRepository
    private lateinit var dir: File

    @Before fun setUp() {
        SettingsStore(rule.activity, "main").licenseUntil = System.currentTimeMillis() + 86_400_000L
        MediaRepository.drop("main")
        repo = MediaRepository.getInstance(rule.activity)
        dir = File(rule.activity.cacheDir, "picked").apply { mkdirs() }
        rule.setContent {
            ImportDialog(
                // LibraryScreen's scope; on the main thread, as the app's composition runs it
                LocalContext.current, rememberCoroutineScope { Dispatchers.Main }, repo, types, selectedTab, currentFolderId,
                busyHint, pendingImport, showImportDialog, mutableStateOf(false), mutableStateOf(false),
            )
        }
    }

    /**
     * Parent folders are created, so paths such as tree/sub/notes.txt work.
     */
    private fun file(path: String, text: String) = File(dir, path).apply { parentFile!!.mkdirs(); writeText(text) }

    /** + on a tab, then the dialog entry; answers the system picker with [data] (null: cancelled). */
    private fun pick(tab: Int, entry: String, data: Intent?) {
        selectedTab.intValue = tab
        showImportDialog.value = true
        rule.onNodeWithText(entry).performClick()
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        // The picker launched by the entry is answered directly through the shadow, with no real
        // system UI.
        val started = shadow.nextStartedActivityForResult
        shadow.receiveResult(started.intent, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        // The import is over once busyHint is cleared again.
        rule.waitUntil(5_000) { rule.waitForIdle(); busyHint.value == null }
        rule.waitForIdle()
    }

    private fun files(vararg f: File) = Intent().apply {
        // The first file is the clip's primary item, and the others are added after it.
        clipData = ClipData.newRawUri("", Uri.fromFile(f[0])).also { c -> f.drop(1).forEach { c.addItem(ClipData.Item(Uri.fromFile(it))) } }
    }

    private fun count(t: MediaType) = repo.media.value.count { it.type == t }

    private fun awaitToast(): String {
        rule.waitUntil(5_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test fun twoVideosAndAnImageOnTheVideoTab() {
        pick(0, "选择文件", files(file("a.mp4", "video a"), file("b.mp4", "video b"), file("c.jpg", "image c")))
        assertEquals("已导入 视频 2 个，图片 1 个", awaitToast())
        assertEquals(2, count(MediaType.VIDEO))
        assertEquals(1, count(MediaType.IMAGE))
        assertEquals(0, selectedTab.intValue)
        // Only images picked on the video tab: the tab moves to 图片.
        pick(0, "选择文件", files(file("d.png", "image d")))
        rule.waitUntil(5_000) { selectedTab.intValue == 1 }
        assertEquals(2, count(MediaType.IMAGE))
    }

    @Test fun folderOnTheMusicTabTakesOnlyMusic() {
        // root is set before the provider is created, since its queries read it.
        TreeProvider.root = dir
        Robolectric.setupContentProvider(TreeProvider::class.java, TreeProvider.AUTH)
        val tree = DocumentsContract.buildTreeDocumentUri(TreeProvider.AUTH, "tree")
        // TreeProvider serves only listings, so each file's bytes are registered with the resolver
        // under its document uri.
        for (f in listOf(file("tree/song.mp3", "music"), file("tree/sub/notes.txt", "text"))) {
            shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(
                DocumentsContract.buildDocumentUriUsingTree(tree, f.relativeTo(dir).path),
            ) { f.inputStream() }
        }
        pick(2, "选择文件夹", Intent().setData(tree))
        assertEquals("已导入 音乐 1 个", awaitToast())
        assertEquals(listOf(MediaType.MUSIC), repo.media.value.map { it.type })
        // The title is the file name without its extension.
        assertEquals("song", repo.media.value.single().title)
    }

    @Test fun duplicateAsksSkipOrOverwrite() {
        pick(0, "选择文件", files(file("x.mp4", "AAAA")))
        awaitToast()
        // The same name from another folder, with different bytes, is still treated as a
        // duplicate.
        val again = files(file("again/x.mp4", "BBBB"))
        pick(0, "选择文件", again)
        rule.waitUntil(5_000) { rule.waitForIdle(); pendingImport.value != null }
        rule.onNodeWithText("跳过").performClick()
        rule.waitUntil(5_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == "已跳过 1 个" }
        assertEquals("AAAA", File(repo.media.value.single().uri.path!!).readText())
        pick(0, "选择文件", again)
        rule.waitUntil(5_000) { rule.waitForIdle(); pendingImport.value != null }
        rule.onNodeWithText("覆盖").performClick()
        rule.waitUntil(5_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == "已覆盖 1 个" }
        assertEquals("BBBB", File(repo.media.value.single().uri.path!!).readText())
        // Answering the duplicates dialog clears the pending plan.
        assertNull(pendingImport.value)
    }

    @Test fun pickingNothingChangesNothing() {
        pick(0, "选择文件", null)
        pick(2, "选择文件夹", null)
        assertEquals(emptyList<Any>(), repo.media.value)
        assertNull(ShadowToast.getTextOfLatestToast())
        // pick sets the tab itself, and a cancelled picker changes nothing, so the last value, 2,
        // stays.
        assertEquals(2, selectedTab.intValue)
    }
}

/** The system's document tree for the folder picker: lists a directory of the test's files (their bytes are registered with the resolver). */
class TreeProvider : ContentProvider() {
    /**
     * root is shared by every instance, so a test must set it before the provider is created.
     */
    companion object { const val AUTH = "test.tree"; lateinit var root: File }
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): MatrixCursor {
        // Document ids are paths relative to root. The tree itself is "tree".
        val f = File(root, DocumentsContract.getDocumentId(uri))
        // Without a projection, only the display name is returned.
        val cols = p ?: arrayOf(Document.COLUMN_DISPLAY_NAME)
        return MatrixCursor(cols).apply {
            (if (uri.lastPathSegment == "children") f.listFiles()!!.toList() else listOf(f)).forEach { c ->
                addRow(cols.map {
                    when (it) {
                        Document.COLUMN_DOCUMENT_ID -> c.relativeTo(root).path
                        Document.COLUMN_DISPLAY_NAME -> c.name
                        // Only folders get a MIME type. Files get null, so their kind has to come
                        // from their names.
                        Document.COLUMN_MIME_TYPE -> if (c.isDirectory) Document.MIME_TYPE_DIR else null
                        else -> c.length()
                    }
                })
            }
        }
    }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}
