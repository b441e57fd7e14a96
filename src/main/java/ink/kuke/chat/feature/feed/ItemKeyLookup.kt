package ink.kuke.chat.feature.feed

/** Maps a list index to the key of the item at that index. */
class ItemKeyLookup(
    private val key: (PostLike) -> Any,
    private val items: List<PostLike>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        // Throws IndexOutOfBoundsException when index is outside items.
        return key(items[index])
    }
}
