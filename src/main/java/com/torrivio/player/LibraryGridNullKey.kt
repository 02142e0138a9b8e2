package com.torrivio.player

import kotlin.jvm.internal.Lambda

/** 网格的默认内容类型。 */
object LibraryGridNullKey : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    /** 始终返回 null。 */
    override operator fun invoke(o: Any?): Nothing? = null
}
