/*
 * Flips the like on one opinion through the jury API by requesting the opposite of opinion.liked;
 * success increments the reload counter, and failure stores a user-facing message in error.
 */
package ink.kuke.chat.feature.jury

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.net.userMessage

internal class OpinionLikeToggle(
    private val ctx: JuryCtx,
    private val opinion: Opinion,
    private val reload: MutableIntState,
    private val error: MutableState<String>,
) {
    suspend fun run() {
        val result = runCatching { ctx.api.likeOpinion(opinion.id, !opinion.liked) }
        result.onSuccess { reload.intValue++ }
            .onFailure { e -> error.value = userMessage(e) }
    }
}
