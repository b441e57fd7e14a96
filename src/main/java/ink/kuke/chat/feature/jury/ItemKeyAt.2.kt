package ink.kuke.chat.feature.jury

internal class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * An out-of-range index throws IndexOutOfBoundsException; key sees the element, not the index.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
