/*
 * Supplies a content type of null for every search result item.
 */
package ink.kuke.chat.feature.chat

/**
 * 搜索结果列表的默认内容类型：恒为 null。
 */
object ChatSearchNullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
