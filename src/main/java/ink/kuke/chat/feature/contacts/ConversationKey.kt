/*
 * Turns a per-item key lambda into a lookup by list index.
 */
package ink.kuke.chat.feature.contacts

internal class ConversationKey(
    private val key: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws if index is outside the bounds of items.
     */
    override fun invoke(index: Int): Any? =
        key(items[index])
}
