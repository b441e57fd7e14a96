/*
 * Turns an item-based content-type function into an index-based one over the list.
 */
package ink.kuke.chat.feature.groupannouncement

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
