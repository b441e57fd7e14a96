/*
 * Four possible results of a claim attempt. The interface is sealed, so a `when` over it can be
 * exhaustive. Only Failed carries optional extra detail.
 */
package ink.kuke.chat.feature.chat

/** 一次认领的结果。 */
sealed interface ClaimOutcome {
    data class Claimed(val amount: Int) : ClaimOutcome

    data class Failed(
        val message: String,
        val heard: String? = null,
        val attemptsLeft: Int? = null,
        val exhausted: Boolean = false,
    ) : ClaimOutcome

    data class Ended(val status: String) : ClaimOutcome

    data object Already : ClaimOutcome
}
