/*
 * Turns a lazy-list index into its item's content type through the supplied function.
 */
package ink.kuke.chat.feature.group

private class MembersItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(itemIndex: Int): Any? = contentType(items[itemIndex])
}
