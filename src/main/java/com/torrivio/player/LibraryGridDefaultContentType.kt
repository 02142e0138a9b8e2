package com.torrivio.player

/** 网格的默认内容类型。 */
object LibraryGridDefaultContentType : (Any?) -> Nothing? {
    /** 始终返回 null。 */
    override operator fun invoke(o: Any?): Nothing? = null
}
