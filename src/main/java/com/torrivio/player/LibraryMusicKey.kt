package com.torrivio.player

import com.torrivio.player.data.LocalMedia

/** 按索引提供音乐列表条目的键。 */
class LibraryMusicKey(
    private val key: (LocalMedia) -> Any,
    private val items: List<LocalMedia>,
) : (Int) -> Any {
    /** 返回指定索引处条目的键。 */
    override operator fun invoke(index: Int): Any = key(items[index])
}
