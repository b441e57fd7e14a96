/*
 * Wraps a per-item key function as an index lookup; an out-of-range index throws.
 */
package ink.kuke.chat.feature.contacts

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
