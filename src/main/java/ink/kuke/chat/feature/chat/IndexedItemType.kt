/*
 * Content-type lookup by index that gives null for every index within range.
 */
package ink.kuke.chat.feature.chat

private class IndexedItemType(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i] // 保留越界检查
        return null // 默认 contentType
    }
}
