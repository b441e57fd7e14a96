package ink.kuke.chat.feature.settings

/** 摘要数据:账号绑定 / 待回复举报 / 扣分。取不到的字段为 null。 */
data class Summary(
    val ccwBound: Boolean? = null,
    val pendingReports: Int? = null,
    val points: Int? = null,
)
