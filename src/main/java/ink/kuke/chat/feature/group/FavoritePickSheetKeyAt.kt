/*
 * Turns a key function over strings into one over indices by reading items at that index.
 */
package ink.kuke.chat.feature.group

class FavoritePickSheetKeyAt(
    private val key: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {

    override fun invoke(p1: Int): Any? {
        return key(items[p1])
    }
}
