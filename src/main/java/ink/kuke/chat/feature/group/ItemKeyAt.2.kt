package ink.kuke.chat.feature.group

private class ItemKeyAt<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Looks up the item at index; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
