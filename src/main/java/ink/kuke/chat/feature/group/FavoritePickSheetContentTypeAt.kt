/*
 * Turns a content-type function over strings into one over indices by reading items at that index.
 */
package ink.kuke.chat.feature.group

class FavoritePickSheetContentTypeAt(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {

    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
