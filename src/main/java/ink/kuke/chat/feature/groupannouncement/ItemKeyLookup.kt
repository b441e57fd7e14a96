/*
 * The same index-to-item adapter, applied to a key function.
 */
package ink.kuke.chat.feature.groupannouncement

private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
