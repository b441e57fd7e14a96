/*
 * Turns a per-item content-type lambda into a lookup by list index.
 */
package ink.kuke.chat.feature.contacts

internal class RowContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws if index is outside the bounds of items.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
