package ink.kuke.chat.feature.search

/**
 * Maps a list index to the content type of the row at that index.
 */
internal class ChatSearchScreenItemsContentType(
    private val contentType: (ChatSearchRow) -> Any?,
    private val items: List<ChatSearchRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // index must lie within items, or items[index] throws.
        return contentType(items[index])
    }
}
