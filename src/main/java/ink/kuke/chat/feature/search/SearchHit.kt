package ink.kuke.chat.feature.search

import ink.kuke.chat.core.model.Message

/**
 * 单条搜索命中：消息、所属会话（可能缺失）、类型与带高亮区间的摘要。
 */
data class SearchHit(
    val message: Message,
    val conversation: SearchConversation?,
    val category: String,
    val snippet: String,
    val snippetHighlights: List<IntRange>,
)
