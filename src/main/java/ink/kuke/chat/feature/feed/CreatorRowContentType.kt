/*
 * Gives each row index a content type: null for every row, after indexing items.
 */
package ink.kuke.chat.feature.feed

internal class CreatorRowContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
