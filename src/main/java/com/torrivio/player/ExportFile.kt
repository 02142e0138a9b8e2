/*
 * Exports a media item via MediaFileStore with overwrite on, returning its success flag.
 */
package com.torrivio.player

import android.content.Context
import com.torrivio.player.data.LocalMedia
import com.torrivio.player.data.MediaFileStore

// 在调用方的 IO 协程中同步执行导出并返回结果。
internal fun exportFile(context: Context, fresh: LocalMedia): Boolean {
    return MediaFileStore.export(context, fresh, overwrite = true)
}
