/*
 * Turns a key function that takes an index and an item into a lookup that takes only the index.
 */
package ink.kuke.chat.feature.chat

private class IndexedItemKey(private val key: (Int, Any) -> Any, private val items: List<Any>) :
    (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
