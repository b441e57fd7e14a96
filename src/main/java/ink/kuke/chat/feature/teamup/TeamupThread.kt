package ink.kuke.chat.feature.teamup

/** 同一 root 下的后续评论。 */
data class TeamupThread(
    val root: TeamupComment,
    val replies: List<TeamupComment>,
)
