/*
 * Per-target eligibility: checking, allowed, or partial or blocked with a reason.
 */
package ink.kuke.chat.feature.share

/** 逐目标资格。 */
sealed interface Eligibility {
    data object Checking : Eligibility

    data object Ok : Eligibility

    data class Partial(val reason: String) : Eligibility

    data class Blocked(val reason: String) : Eligibility
}
