/*
 * Adapts a per-post contentType function to an index-based provider by resolving items[i] first.
 */
package ink.kuke.chat.feature.feed

/** 话题页列表项的 contentType 提供者：按下标取项后交给 contentType 函数。 */
internal class TopicItemContentType(
    private val contentType: (Post) -> Any?,
    private val items: kotlin.collections.List<Post>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
