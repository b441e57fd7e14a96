/*
 * Index-based key lookup; p1 must be a valid index into items.
 */
package ink.kuke.chat.feature.tasks

/** items 的 key：按下标取元素后求 key。 */
private class ItemKeyOf(private val key: (Any?) -> Any, private val items: List<*>) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
