package ink.kuke.chat.feature.search

/**
 * Maps a list index to the key of the row at that index.
 */
internal class ChatSearchScreenItemsKey(
    private val key: (Row2) -> Any,
    private val items: List<Row2>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // index must lie within items, or items[index] throws.
        return key(items[index])
    }
}
