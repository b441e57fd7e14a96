/*
 * Turns a per-post content type function into an index lookup over the captured list.
 */
package ink.kuke.chat.feature.feed

/** 列表行的 contentType 提供者：按下标取出动态再求 contentType。 */
internal class PostFeedItemContentType(private val contentType: (Post) -> Any?, private val items: List<Post>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
