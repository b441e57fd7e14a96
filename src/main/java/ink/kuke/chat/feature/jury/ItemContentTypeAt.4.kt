package ink.kuke.chat.feature.jury

/**
 * The argument must be an Int index into items; an out-of-range index throws.
 */
private data class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? { override fun invoke(p1: Any?): Any? = contentType(items[p1 as Int]) }
