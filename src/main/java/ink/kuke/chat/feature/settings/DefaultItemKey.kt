/*
 * A function object that ignores its argument and always returns null.
 */
package ink.kuke.chat.feature.settings

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
