/*
 * A content-type function that returns null for every item, whatever its value.
 */
package ink.kuke.chat.feature.gifts

private object NullContentType : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? = null
}
