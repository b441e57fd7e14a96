/*
 * Adapts a per-emoji content-type function into a lookup by grid index over a fixed list.
 */
package ink.kuke.chat.feature.group

internal class GroupEmojiContentType(
    private val contentType: (GroupEmoji) -> Any?,
    private val items: List<GroupEmoji>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
