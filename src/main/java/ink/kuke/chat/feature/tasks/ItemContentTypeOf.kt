/*
 * Turns a per-item content type function into an index lookup.
 */
package ink.kuke.chat.feature.tasks

private class ItemContentTypeOf(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
