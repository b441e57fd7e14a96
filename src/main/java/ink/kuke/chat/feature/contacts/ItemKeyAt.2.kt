package ink.kuke.chat.feature.contacts

class ItemKeyAt<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Turns a per-item key into the index-based form that lazy lists take. An index outside items
     * throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = key(items[index])
}
