package ink.kuke.chat.feature.level

/** Maps a row index to the key of the item at that index. */
internal class IntimacyKeyLookup(
    private val key: (IntimacyItem) -> Any,
    private val items: List<IntimacyItem>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException; there is no bounds check.
     */
    override fun invoke(index: Int): Any = key(items.get(index))
}
