package ink.kuke.chat.feature.chat

/** 成员分页：items + 全量人数 + 是否还有下一页。 */
internal data class MemberPage(
    val items: List<MemberLite>,
    val total: Int,
    val hasMore: Boolean,
)
