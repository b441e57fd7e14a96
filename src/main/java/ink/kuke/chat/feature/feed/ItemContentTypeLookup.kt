package ink.kuke.chat.feature.feed

/** Maps a list index to the content type of the item at that index. */
class ItemContentTypeLookup(
    private val contentType: (PostLike) -> Any?,
    private val items: List<PostLike>,
) : (Int) -> Any? {

    /**
     * Index must be within items; the resulting type may be null.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
