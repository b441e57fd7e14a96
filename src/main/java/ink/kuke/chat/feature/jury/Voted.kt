package ink.kuke.chat.feature.jury

/**
 * File-private: only code in this file can build or read it.
 */
private data class Voted(
    val caseId: Long,
    val vote: String,
    val settled: Boolean,
    val detail: JuryCase?,
    val reward: Reward?,
)
