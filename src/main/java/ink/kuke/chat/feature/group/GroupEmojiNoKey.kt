/*
 * A key function that returns null for every emoji.
 */
package ink.kuke.chat.feature.group

internal object GroupEmojiNoKey : (GroupEmoji) -> Any? {
    override fun invoke(item: GroupEmoji): Any? = null
}
