/*
 * Turns an item-level contentType function into an index lookup.
 */
package ink.kuke.chat.feature.groupfiles

// 按下标取对应项的 contentType。
internal class GroupFilesItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
