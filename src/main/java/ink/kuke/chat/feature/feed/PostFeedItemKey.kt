/*
 * Turns a per-post key function into an index lookup over the captured list.
 */
package ink.kuke.chat.feature.feed

/** 列表行的 key 提供者：按下标取出动态再求 key。 */
internal class PostFeedItemKey(private val key: (Post) -> Any, private val items: List<Post>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
