package com.torrivio.player

import com.torrivio.player.data.LocalMedia

/** 按索引提供音乐列表条目的内容类型。 */
class LibraryMusicContentType(
    private val contentType: (LocalMedia) -> Any?,
    private val items: List<LocalMedia>,
) : (Int) -> Any? {
    /** 返回指定索引处条目的内容类型。 */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
