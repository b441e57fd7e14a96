package ink.kuke.chat.feature.search

/**
 * Maps a list index to the content type of the row at that index.
 */
internal class ChatSearchScreenItemsContentType(
    private val contentType: (Row2) -> Any?,
    private val items: List<Row2>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // index must lie within items, or items[index] throws.
        return contentType(items[index])
    }
}
