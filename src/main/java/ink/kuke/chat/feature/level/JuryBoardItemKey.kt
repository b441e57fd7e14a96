/*
 * Turns a per-item key selector into an index-based one, and an index outside items throws.
 */
package ink.kuke.chat.feature.level

class JuryBoardItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
