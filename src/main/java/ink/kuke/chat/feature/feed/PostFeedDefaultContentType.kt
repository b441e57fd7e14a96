/*
 * Supplies a content type lookup that returns null for every input.
 */
package ink.kuke.chat.feature.feed

/** 列表行的默认 contentType：恒为 null。 */
internal object PostFeedDefaultContentType : (Any?) -> Any? {
    override fun invoke(v: Any?): Any? = null
}
