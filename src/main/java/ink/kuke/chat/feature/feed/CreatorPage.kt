package ink.kuke.chat.feature.feed

/** 创作者分页结果 */
data class CreatorPage(
    val items: List<CcwCreator>,
    val total: Int,
    val hasMore: Boolean,
)
