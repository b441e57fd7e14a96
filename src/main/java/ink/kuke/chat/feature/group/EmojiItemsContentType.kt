/*
 * Turns a per-emoji content-type function into a lookup by index over a fixed list.
 */
package ink.kuke.chat.feature.group

private class EmojiItemsContentType(
    private val contentType: (GroupEmoji) -> String,
    private val items: List<GroupEmoji>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
