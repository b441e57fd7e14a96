/*
 * Builds a click handler that launches likeReplyAction in the given scope, so each click starts
 * its own coroutine.
 */
package ink.kuke.chat.feature.bots

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun likeReplyClick(
    scope: CoroutineScope,
    api: BotApi,
    bot: Bot,
    review: BotReview,
    reply: BotReviewReply,
    onChanged: () -> Unit
): () -> Unit = { scope.launch { likeReplyAction(api, bot, review, reply, onChanged) } }
