/*
 * Adapts a per-item contentType function to the index-based lookup a lazy list expects.
 */
package ink.kuke.chat.feature.groupplus

private class FeaturedItemsContentType(
    private val contentType: (FeaturedItem) -> Any?,
    private val items: List<FeaturedItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
