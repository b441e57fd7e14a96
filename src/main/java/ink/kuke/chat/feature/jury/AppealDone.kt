/*
 * Pairs an appeal review with the vote that was cast and the vote's result.
 */
package ink.kuke.chat.feature.jury

private data class AppealDone(
    val review: AppealReview,
    val vote: String,
    val result: AppealVoteResult,
)
