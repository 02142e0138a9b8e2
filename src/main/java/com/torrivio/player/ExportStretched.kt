/*
 * Exports the stretched image of the target on the IO dispatcher, then shows a short toast saying
 * whether the export succeeded.
 */
package com.torrivio.player

import android.content.Context
import android.widget.Toast
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaFileStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 导出拉伸图片到下载/私影。 */
suspend fun exportStretched(context: Context, target: LocalMedia) {
    val ok = withContext(Dispatchers.IO) { MediaFileStore.export(context, target, stretched = true) }
    Toast.makeText(context, if (ok) "已导出拉伸图片到下载/私影" else "导出失败", Toast.LENGTH_SHORT).show()
}
