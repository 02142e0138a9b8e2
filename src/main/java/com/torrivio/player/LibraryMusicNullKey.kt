package com.torrivio.player

import kotlin.jvm.internal.Lambda

/** 音乐列表的默认内容类型。 */
object LibraryMusicNullKey : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    /** 始终返回 null。 */
    override operator fun invoke(o: Any?): Nothing? = null
}
