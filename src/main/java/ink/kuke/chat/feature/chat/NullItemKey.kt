/*
 * A function that ignores its argument and always returns null.
 */
package ink.kuke.chat.feature.chat

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
