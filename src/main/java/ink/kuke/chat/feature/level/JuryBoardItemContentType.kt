/*
 * Adapts a per-item content-type selector to the index-based form by looking up each index in
 * items.
 */
package ink.kuke.chat.feature.level

class JuryBoardItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
