/*
 * Likes a review; onChanged runs only when likeReview returns without throwing.
 */
package ink.kuke.chat.feature.bots

internal suspend fun likeReviewAction(api: BotApi, bot: Bot, review: BotReview, onChanged: () -> Unit) {
    if (runCatching { api.likeReview(bot.id, review.id) }.isSuccess) onChanged()
}
