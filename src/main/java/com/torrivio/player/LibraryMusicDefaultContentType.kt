package com.torrivio.player

/** 音乐列表的默认内容类型。 */
object LibraryMusicDefaultContentType : (Any?) -> Nothing? {
    /** 始终返回 null。 */
    override operator fun invoke(o: Any?): Nothing? = null
}
