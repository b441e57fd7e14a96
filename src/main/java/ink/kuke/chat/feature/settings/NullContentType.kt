/*
 * Content-type function that ignores its argument and always returns null.
 */
package ink.kuke.chat.feature.settings

object NullContentType : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}
