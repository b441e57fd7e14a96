package ink.kuke.chat.feature.search

/**
 * 单页搜索结果。
 */
data class SearchPage(
    val hits: List<SearchHit>,
    /** 命中总数。 */
    val total: Int,
    /** 总数是否已封顶。 */
    val totalCapped: Boolean,
    /** 是否还有下一页。 */
    val hasMore: Boolean,
    /** 下一页的 before_id；没有下一页时为 null。 */
    val nextBeforeId: Long?,
)
