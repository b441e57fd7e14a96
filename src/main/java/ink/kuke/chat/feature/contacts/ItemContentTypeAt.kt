/*
 * Wraps a per-item content-type function so the list can look up the type for an index.
 */
package ink.kuke.chat.feature.contacts

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
