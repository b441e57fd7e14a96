/*
 * Turns an item-level key function into an index lookup over items.
 */
package ink.kuke.chat.feature.groupfiles

// 按下标取对应项的 key。
internal class GroupFilesItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
