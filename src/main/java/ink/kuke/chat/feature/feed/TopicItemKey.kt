package ink.kuke.chat.feature.feed

/** 话题页列表项的 Compose key 提供者：按下标取项后交给 key 函数。 */
internal class TopicItemKey(
    private val key: (Post) -> Any,
    private val items: kotlin.collections.List<Post>,
) : (Int) -> Any {
    /**
     * Keys must be unique and stable; the index must be within items.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
