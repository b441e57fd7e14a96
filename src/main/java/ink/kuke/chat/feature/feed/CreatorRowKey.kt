/*
 * Makes each row's key by passing its index and item to key.
 */
package ink.kuke.chat.feature.feed

internal class CreatorRowKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
