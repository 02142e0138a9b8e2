package com.torrivio.player

import android.content.Context
import android.content.Intent

/** 打开剪辑页，带上与播放页「剪辑」相同的 extras。 */
fun openEdit(context: Context, uri: String, title: String, folderId: String?, mediaId: String) {
    TorriVioApp.beginInAppNavigation()
    context.startActivity(
        Intent(context, VideoEditActivity::class.java).apply {
            putExtra("uri", uri)
            putExtra("title", title)
            putExtra("folderId", folderId)
            putExtra("mediaId", mediaId)
        },
    )
}
