package ink.kuke.chat.feature.jury

/**
 * The argument must be an Int index into items; the key comes from that element.
 */
private data class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Any?) -> Any? { override fun invoke(p1: Any?): Any? = key(items[p1 as Int]) }
