package ink.kuke.chat.feature.feed

/**
 * LazyColumn `contentType` by index — looks up the item at the index and applies
 * [contentType] to it.
 */
private class ShareSheetTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be within items' bounds, or items[index] throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
