package ink.kuke.chat.feature.feed

/**
 * LazyColumn `key` by index — looks up the item at the index and applies [key] to it.
 */
private class ShareSheetKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be a valid position in items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
