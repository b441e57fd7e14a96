package ink.kuke.chat.feature.search

/**
 * 全局搜索摘要：总命中数与按会话分组的命中。
 */
data class SearchSummary(
    val total: Int,
    val items: List<ConversationHits>,
)
