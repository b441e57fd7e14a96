/*
 * Holds search criteria; isEmpty is true only when the query is blank, the category is "all" and
 * the sender and both dates are null.
 */
package ink.kuke.chat.feature.search

/**
 * 搜索过滤条件；空值（null/blank）表示「不过滤这条」。
 */
data class SearchFilter(
    val query: String = "",
    /** 卡片类型；"all" 表示不按类型过滤。 */
    val category: String = "all",
    val senderId: Long? = null,
    val dateFrom: String? = null,
    val dateTo: String? = null,
) {
    fun isEmpty(): Boolean =
        query.isBlank() &&
            category == "all" &&
            senderId == null &&
            dateFrom == null &&
            dateTo == null
}
