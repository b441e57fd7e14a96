package ink.kuke.chat.feature.level

/** Maps a row index to the content type of the item at that index. */
internal class IntimacyContentTypeLookup(
    private val contentType: (IntimacyItem) -> Any?,
    private val items: List<IntimacyItem>,
) : (Int) -> Any? {
    /**
     * Same index rule as the key lookup; a null result means no content type.
     */
    override fun invoke(index: Int): Any? = contentType(items.get(index))
}
