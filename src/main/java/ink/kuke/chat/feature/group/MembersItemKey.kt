/*
 * Turns a list index into the key computed for that item.
 */
package ink.kuke.chat.feature.group

private class MembersItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(itemIndex: Int): Any? = key(items[itemIndex])
}
