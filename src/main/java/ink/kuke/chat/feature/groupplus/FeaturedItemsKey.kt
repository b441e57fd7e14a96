/*
 * Maps a list index to its item's key for a lazy list.
 */
package ink.kuke.chat.feature.groupplus

private class FeaturedItemsKey(
    private val key: (FeaturedItem) -> Any?,
    private val items: List<FeaturedItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
