/*
 * A key function that returns null for every value it receives.
 */
package ink.kuke.chat.feature.group

private object EmojiItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return null
    }
}
