/*
 * Posts a reply to a bot review and reports the outcome through callbacks instead of throwing.
 */
package ink.kuke.chat.feature.bots

import ink.kuke.chat.core.net.userMessage

/**
 * 回复一条评论
 *
 * @param parentId 父评论 ID，可为 null
 */
suspend fun replyToReview(
    api: BotApi,
    bot: Bot,
    review: BotReview,
    text: String,
    parentId: Long?,
    onChanged: () -> Unit,
    onToast: (String) -> Unit
) {
    // Any thrown exception becomes a toast text via userMessage, and onChanged runs only when the
    // reply succeeds.
    runCatching { api.replyReview(bot.id, review.id, text, parentId) }
        .onSuccess { onChanged() }
        .onFailure { onToast(userMessage(it)) }
}
