package com.torrivio.player

/** 按索引提供网格条目的内容类型。 */
class LibraryGridContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /** 返回指定索引处条目的内容类型。 */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
