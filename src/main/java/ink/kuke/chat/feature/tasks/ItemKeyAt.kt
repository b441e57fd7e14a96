/*
 * Adapts a per-item key function into an index lookup; indexes outside the list throw.
 */
package ink.kuke.chat.feature.tasks

// 按下标取出列表项，再交给 key 计算。
private class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
