/*
 * Turns a per-item key function into a lookup by index over a list.
 */
package ink.kuke.chat.feature.group

private class EmojiItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
