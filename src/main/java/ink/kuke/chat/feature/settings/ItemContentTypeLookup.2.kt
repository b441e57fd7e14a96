package ink.kuke.chat.feature.settings

private class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Maps a position to its item's content type; null is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
