/*
 * Likes a reply through likeReview; onChanged runs only if that call does not throw.
 */
package ink.kuke.chat.feature.bots

internal suspend fun likeReplyAction(api: BotApi, bot: Bot, review: BotReview, reply: BotReviewReply, onChanged: () -> Unit) {
    if (runCatching { api.likeReview(bot.id, review.id, reply.id) }.isSuccess) onChanged()
}
