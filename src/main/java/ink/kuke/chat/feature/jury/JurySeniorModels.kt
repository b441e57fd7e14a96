/*
 * Maps server codes for panel reasons, appeal votes, penalty sources, penalties and point kinds to
 * Chinese display labels, and formats signed point changes. Each function is a pure when-lookup
 * with a fallback for unknown codes.
 */
package ink.kuke.chat.feature.jury

/** 转入合议原因的中文标签。 */
fun panelReasonLabel(reason: String?): String = when (reason) {
    "timeout" -> "原审超时"
    "need_context" -> "原审认为上下文不足"
    "no_consensus" -> "原审没有共识"
    else -> "转入合议"
}

/** 上诉投票的中文标签。 */
fun appealVoteLabel(vote: String?, reconsider: Boolean = false): String = when (vote) {
    "uphold" -> if (reconsider) "维持原结论" else "维持原处罚"
    "reduce" -> "减轻处罚"
    "revoke" -> "撤销处罚"
    "overturn" -> "改判为违规"
    // A null vote shows a dash, while an unknown non-null vote is shown raw; reconsider only
    // changes the uphold label.
    null -> "—"
    else -> vote
}

/** 处罚来源的中文标签。 */
fun penaltySourceLabel(source: String?) = when (source) {
    "jury" -> "委员表决"
    "panel" -> "资深合议"
    "machine" -> "机器自动处罚"
    else -> source.orEmpty()
}

fun penaltyLabel(penalty: ReviewPenalty?): String {
    return when {
        penalty == null -> "—"
        // With hours set, kind and hours are joined before calling penaltyText, e.g. kind "mute"
        // and hours 24 become "mute:24".
        penalty.kind == "none" -> "仅处理内容"
        else -> penaltyText(if (penalty.hours == null) penalty.kind else "${penalty.kind}:${penalty.hours}")
    }
}

/**
 * A non-blank fallback always wins; null or blank, e.g. "  ", falls through to the kind table.
 */
fun pointKindLabel(kind: String, fallback: String?): String =
    fallback?.takeIf { it.isNotBlank() } ?: when (kind) {
        "streak_7" -> "连续参与 7 天"
        "exam_passed" -> "通过入门考试"
        "daily_first" -> "今日首票"
        "review_vote" -> "参与复审"
        "opinion_liked" -> "观点获得认可"
        "vote_agreed" -> "判断与结论一致"
        "vote_disagreed" -> "参与了已定案的评审"
        "panel_agreed" -> "合议与结论一致"
        "panel_disagreed" -> "参与了已定案的合议"
        "overturn_adjust" -> "案件改判后调整"
        "quality_correct" -> "质控题答对"
        "quality_wrong" -> "质控题答错"
        else -> "风纪值变动"
    }

fun signedPoints(points: Int): String = when {
    points > 0 -> "+$points"
    // Uses a typographic minus sign, so -5 renders as "−5" while 5 renders as "+5".
    points < 0 -> "−${-points}"
    else -> "0"
}
