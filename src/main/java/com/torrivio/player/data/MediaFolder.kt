package com.torrivio.player.data

/**
 * 媒体库里的文件夹：按类型分页，parentId 为 null 是顶层。
 * customCover 为 true 时封面用 ThumbnailStore.getFolderCover 存下的那张。
 */
data class MediaFolder(
    val id: String,
    val name: String,
    val type: MediaType,
    val parentId: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val customCover: Boolean = false,
)
