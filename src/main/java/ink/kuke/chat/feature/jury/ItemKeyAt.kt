/*
 * Maps a list index to key(items[i]), so the key comes from the item rather than its position.
 */
package ink.kuke.chat.feature.jury

internal class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
