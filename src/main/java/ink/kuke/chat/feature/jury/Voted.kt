package ink.kuke.chat.feature.jury

/**
 * A vote the desk has just sent: the case, the choice, and what the server answered.
 */
data class Voted(
    val caseId: Long,
    val vote: String,
    val settled: Boolean,
    val detail: JuryCase?,
    val reward: Reward?,
)
