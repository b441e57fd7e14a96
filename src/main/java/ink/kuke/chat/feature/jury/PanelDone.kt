package ink.kuke.chat.feature.jury

/**
 * 抽中 case 后的 `done` 终态：所投的 [vote]、是否已结案 [settled]，以及可空的详情 [detail] 与奖励 [reward]。
 */
internal data class PanelDone(
    val caseId: Long,
    val vote: String,
    val settled: Boolean,
    val detail: JuryCase?,
    val reward: Reward?,
)
