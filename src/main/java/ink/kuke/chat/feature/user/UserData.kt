package ink.kuke.chat.feature.user

/**
 * The fixed reasons offered when reporting another user; only 其他
 * asks for a note.
 */
internal val FallbackReportOptions = ReportOptions(
        reasons = listOf("垃圾广告", "辱骂骚扰", "色情低俗", "违法违规", "诈骗或钓鱼").map {
            // The five listed reasons keep ReportReason's default for detailsRequired; 其他 is
            // appended after them.
            ReportReason(it)
        } + ReportReason("其他", detailsRequired = true),
        detailsMinLength = 10,
)

/** Plain-language words for the rejections worth explaining; anything
 *  else falls back to a neutral refusal rather than a raw code. */
internal fun likeReasonText(reason: String?): String = when (reason) {
    "limit" -> "今天点赞的人数到上限了"
    "self" -> "不能给自己点赞"
    "bot" -> "不能给机器人点赞"
    "muted" -> "被禁言期间不能点赞"
    "liked_today" -> "今天已经赞过了，明天再赞"
    else -> "暂时不能点赞"
}

/**
 * Any role other than owner or admin, including unknown ones, shows as 成员.
 */
internal fun roleLabel(role: String): String = when (role) {
    "owner" -> "群主"
    "admin" -> "管理员"
    else -> "成员"
}
