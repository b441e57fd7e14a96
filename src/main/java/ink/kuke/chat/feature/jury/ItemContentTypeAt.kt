/*
 * Maps a list index to contentType(items[i]); i must be a valid index into items.
 */
package ink.kuke.chat.feature.jury

internal class ItemContentTypeAt(private val contentType: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(i: Int): Any = contentType(items[i])
}
