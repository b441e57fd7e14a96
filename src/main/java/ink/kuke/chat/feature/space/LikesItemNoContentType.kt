/*
 * Content-type function that ignores its item and always returns null.
 */
package ink.kuke.chat.feature.space

private object LikesItemNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
