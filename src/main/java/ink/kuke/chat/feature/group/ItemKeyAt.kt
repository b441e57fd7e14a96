package ink.kuke.chat.feature.group

/**
 * Maps a list index to the key of the item there; index must be within items.
 */
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
