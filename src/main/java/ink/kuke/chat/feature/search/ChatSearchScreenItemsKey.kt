package ink.kuke.chat.feature.search

/**
 * Maps a list index to the key of the row at that index.
 */
internal class ChatSearchScreenItemsKey(
    private val key: (ChatSearchRow) -> Any,
    private val items: List<ChatSearchRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // index must lie within items, or items[index] throws.
        return key(items[index])
    }
}
