/*
 * Maps a grid index to the key of the emoji at that index.
 */
package ink.kuke.chat.feature.group

internal class GroupEmojiKey(
    private val key: (GroupEmoji) -> Any,
    private val items: List<GroupEmoji>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
