/*
 * Deletes one hall comment through the jury API, then either bumps the shared tick or puts a
 * readable error into notice.
 */
package ink.kuke.chat.feature.jury

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import ink.kuke.chat.core.net.userMessage

internal suspend fun deleteHallComment(
    ctx: JuryCtx,
    comment: HallComment,
    tick: MutableIntState,
    notice: MutableState<String?>,
) {
    // No error reaches the caller, because any failure from the request is turned into a notice.
    runCatching { ctx.api.hallDeleteComment(comment.id) }
        .onSuccess {
            // Bumping the tick makes the post page reload its comments.
            tick.intValue = tick.intValue + 1
        }
        .onFailure { error ->
            notice.value = error.userMessage()
        }
}
