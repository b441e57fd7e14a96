package ink.kuke.chat.feature.feed

/**
 * 话题页列表项 {@code items} DSL 的缺省 contentType：对任何项都返回 null（单一 contentType）。
 */
internal object TopicItemDefaultContentType : (Any?) -> Any? {
    /**
     * Every item, null included, maps to null, so no types split.
     */
    override fun invoke(item: Any?): Any? = null
}
