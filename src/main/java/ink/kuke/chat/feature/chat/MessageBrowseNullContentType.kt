/*
 * Supplies a content type of null for every browsed message item.
 */
package ink.kuke.chat.feature.chat

import ink.kuke.chat.core.model.Message

/**
 * 消息浏览列表的默认内容类型：恒为 null。
 */
object MessageBrowseNullContentType : (Message) -> Nothing? {
    override fun invoke(p1: Message): Nothing? = null
}
