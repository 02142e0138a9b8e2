package com.torrivio.player

/** 按索引提供网格条目的键。 */
class LibraryGridKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /** 返回指定索引处条目的键。 */
    override operator fun invoke(index: Int): Any = key(items[index])
}
