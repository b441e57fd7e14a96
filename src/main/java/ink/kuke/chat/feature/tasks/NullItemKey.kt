/*
 * Key function that ignores its item and always returns null.
 */
package ink.kuke.chat.feature.tasks

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
