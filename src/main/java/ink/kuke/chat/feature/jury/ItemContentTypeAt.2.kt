package ink.kuke.chat.feature.jury

internal class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * An out-of-range index throws IndexOutOfBoundsException; contentType sees the element, not
     * the index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
